/*
 * A barcode entry field built on the shared edit-text widget, using its own layout. Values are
 * passed through StringUtils.trim on the way into the inherited input and again on the way out.
 * Enabling or disabling hands the whole barcode layout to enableLayoutChildFields.
 */
package com.cynovio.holmes.widget

import android.content.Context
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView

import com.cynovio.holmes.R
import com.cynovio.holmes.commons.util.StringUtils

class FormBarcode(context: Context, formField: Field, required: Boolean, headerId: Int)
  : FormEditText(context, formField, R.layout.widget_form_barcode, required, headerId) {

  private lateinit var scanButton: ImageView
  var scanInputAndButton: EditText

  init {
    // This is the same field_edit view the parent class works with, exposed publicly under this
    // name.
    scanInputAndButton = layout.findViewById(R.id.field_edit)
    // Runs after the view lookup so that the required hint is set from the value present at
    // construction.
    initRequiredField()
  }

  override var value: String?
      set(value) {
    input!!.setText(StringUtils.trim(value))
  }

      get() {
    return StringUtils.trim(input!!.text.toString())
  }

  override fun setFormFieldEnabled(isEnabled: Boolean) {
    val view = layout.findViewById<ViewGroup>(R.id.field_barcode_layout)
    enableLayoutChildFields(view, isEnabled)
  }

  override fun initRequiredField() {
    initTextInputLayoutRequired(value, textInputLayout)
  }
}

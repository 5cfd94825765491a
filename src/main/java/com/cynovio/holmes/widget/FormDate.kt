/*
 * A date field that shows dates in a UI format while formField holds a web format, converting
 * through DateTimeUtil in both directions. The input accepts no typing, so text is entered through
 * a DateDialog bound to it in bindListeners. Each text change converts the shown text back and
 * updates the field, then the required check is re-run. bindListeners relies on init having set
 * the lateinit input.
 */
package com.cynovio.holmes.widget

import android.content.Context
import android.support.design.widget.TextInputLayout
import android.text.Editable
import android.text.InputType
import android.text.TextUtils
import android.text.TextWatcher
import android.view.inputmethod.EditorInfo
import android.widget.EditText

import com.cynovio.holmes.R
import com.cynovio.holmes.util.DateTimeUtil
import com.cynovio.holmes.widget.dialog.DateDialog

class FormDate
@JvmOverloads constructor(context: Context,
                          formField: Field,
                          private val options: DateTimePickerOptions?,
                          required: Boolean,
                          headerId: Int)
  : FormWidget(context, formField, R.layout.widget_form_date, headerId) {

  private lateinit var input: EditText
  private var textInputLayout: TextInputLayout? = null

  init {
    super.required = required
    init()
  }

  private fun init() {
    textInputLayout = layout.findViewById(R.id.field_edit_input_layout)
    input = layout.findViewById(R.id.field_edit_date)
    // TYPE_NULL suppresses the soft keyboard, leaving the dialog as the way to set a date.
    input.inputType = InputType.TYPE_NULL
    input.imeOptions = EditorInfo.IME_ACTION_DONE
    // This requires the layout to contain field_edit_input_layout.
    super.showError(textInputLayout!!)
  }

  override fun initRequiredField() {
    if (formField.hasError()) {
      return
    }
    initTextInputLayoutRequired(value, textInputLayout)
  }

  override var value: String?
      set(value) {
    // Null or empty values are ignored, so this setter never clears the shown date.
    if (!TextUtils.isEmpty(value)) {
      input.setText(DateTimeUtil.toWebUiDateFormat(value!!))
    }
  }

      get() {
    // Returns the shown UI-format text, not the web format that updateFieldValue stores. The
    // required check therefore tests the displayed text.
    return input.text.toString()
  }

  override fun bindListeners() {
    val dialog = DateDialog(context, this.input, options)
    dialog.bindListeners()
    input.addTextChangedListener(InputTextChangeListener())
  }

  private inner class InputTextChangeListener : TextWatcher {
    override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
      // Every text change, including ones made by the setter, pushes the converted web-format
      // value into the field.
      updateFieldValue(DateTimeUtil.toWebDateFormat(s.toString()))
    }

    override fun afterTextChanged(s: Editable) {
      // This runs after onTextChanged, so the required check sees the already-updated field state.
      initRequiredField()
    }

    override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
    }
  }
}

/*
 * A multi-select field that builds one CheckBox per entry in formField.options. The field value is
 * the list of checked option texts, written as JSON through GsonUtil, or null when nothing is
 * checked. Each check change stores the new value in formField, shows the missing-field indicator
 * when nothing is checked, and refreshes the required message. A field error present at build time
 * is shown in requiredText and blocks later required checks.
 */
package com.cynovio.holmes.widget

import android.content.Context
import android.text.TextUtils
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.CompoundButton
import android.widget.LinearLayout
import android.widget.TextView

import com.cynovio.holmes.R
import com.cynovio.holmes.commons.util.GsonUtil
import com.cynovio.holmes.commons.util.StringUtils

class FormCheckBoxGroup(context: Context, formField: Field, required: Boolean, headerId: Int) : FormWidget(context, formField, R.layout.widget_form_checkbox, headerId) {
  private val checkboxes = mutableListOf<CheckBox>()

  private var requiredText: TextView? = null

  init {
    this.required = required
    init()
  }

  private fun init() {
    // With no options, no boxes are built and requiredText is never looked up.
    if (formField.options == null) {
      return
    }
    requiredText = layout.findViewById(R.id.field_required_value)
    val radioGroupLayout = layout.findViewById<LinearLayout>(R.id.field_check_box_layout)
    for (fieldOption in formField.options!!) {
      val checkBox = CheckBox(context)
      checkBox.text = (fieldOption.value)
      // This lets a tap give the box focus, and the focus listener in bindListeners turns that
      // into a toggle.
      checkBox.isFocusableInTouchMode = true
      checkboxes.add(checkBox)
      radioGroupLayout.addView(checkBox)
    }

    requiredText?.run {
      // Shows the stored error message only when the field already has one.
      visibility = if (formField.hasError()) View.VISIBLE else View.GONE
      text = formField.error
    }
  }

  override fun initRequiredField() {
    if (formField.hasError()) {
      return
    }
    // TextUtils.isEmpty treats both null and "" as empty, so a required field with nothing checked
    // shows the required message.
    if (required && TextUtils.isEmpty(formField.value)) {
      requiredText!!.visibility = View.VISIBLE
      requiredText!!.text = context.getString(R.string.error_field_required)
    } else {
      requiredText!!.visibility = View.GONE
    }
  }

  override var value: String?
      set(value) {
    // Boxes are matched by their option text. Value ["A","C"] with options A, B, C checks A and C
    // and unchecks B.
    val valueList = GsonUtil.listFromJson(value, Array<String>::class.java)
    for (checkBox in checkboxes) {
      val checkBoxValue = checkBox.text.toString()
      checkBox.isChecked = valueList.contains(checkBoxValue)
    }
  }

      get() {
    val valueList = mutableListOf<String>()
    for (checkBox in checkboxes) {
      val checkBoxValue = checkBox.text.toString()
      if (checkBox.isChecked) {
        valueList.add(checkBoxValue)
      }
    }
    // Checked texts are listed in option order, so A and C checked gives ["A","C"] in JSON.
    // Nothing checked gives null rather than an empty list.
    return if (valueList.isEmpty()) null else GsonUtil.toJson(valueList)
  }

  override fun bindListeners() {
    for (checkBox in checkboxes) {
      checkBox.setOnCheckedChangeListener(CheckBoxOnCheckedListener())
      // A box that gains focus flips its checked state. That toggle also triggers the
      // checked-change listener.
      checkBox.onFocusChangeListener = object : View.OnFocusChangeListener {
        override fun onFocusChange(view: View, hasFocus: Boolean) {
          if (hasFocus) {
            checkBox.toggle()
          }
        }
      }
    }
  }

  override fun setFormFieldEnabled(isEnabled: Boolean) {
    val view = layout.findViewById<ViewGroup>(R.id.field_check_box_layout)
    enableLayoutChildFields(view, isEnabled)
  }

  private inner class CheckBoxOnCheckedListener : CompoundButton.OnCheckedChangeListener {
    override fun onCheckedChanged(buttonView: CompoundButton, isChecked: Boolean) {
      // The value is read again from all boxes, so the stored value always reflects the full
      // current selection.
      updateFieldValue(StringUtils.trim(value))
      toggleMissingFieldIndicatorDisplay(!hasCheckedAtLeastOne())
      initRequiredField()
    }
  }

  private fun hasCheckedAtLeastOne(): Boolean {
    return checkboxes.any { it.isChecked }
  }
}

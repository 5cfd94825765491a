/*
 * A read-only number field whose text comes from calculation results delivered to the @Subscribe
 * handler by a Guava event bus. The input is disabled when it is built. An event whose identifier
 * matches this field's templateFieldId writes the result into the input and into formField, and
 * decides the dirty flag. Any stored field error takes precedence over the required hint.
 */
package com.cynovio.holmes.widget

import android.content.Context
import android.support.design.widget.TextInputLayout
import android.text.InputType
import android.view.inputmethod.EditorInfo
import android.widget.EditText

import com.cynovio.holmes.R
import com.cynovio.holmes.broadcast.event.FormFieldCalculationCompleteEvent
import com.cynovio.holmes.commons.util.NumberUtil
import com.google.common.eventbus.Subscribe

class FormCalculation(context: Context, formField: Field, required: Boolean, headerId: Int)
  : FormWidget(context, formField, R.layout.widget_form_calculation, headerId) {

  private var input: EditText? = null
  private var textInputLayout: TextInputLayout? = null

  init {
    super.required = required
    init()
  }

  private fun init() {
    textInputLayout = layout.findViewById(R.id.field_edit_input_layout)
    input = layout.findViewById(R.id.field_edit)
    input?.imeOptions = EditorInfo.IME_ACTION_DONE
    input?.inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_MULTI_LINE
    // The user never types here; text only arrives through the value setter or
    // onFormFieldValueCalculate.
    input?.isEnabled = false

    textInputLayout?.run {
      super.showError(this)
    }

    initRequiredField()
  }

  override fun initRequiredField() {
    // An existing field error stays visible rather than being replaced by the required hint.
    if (formField.hasError()) {
      return
    }
    initTextInputLayoutRequired(value, textInputLayout)
  }

  override var value: String?
      set(value) {
    // Null or empty results are ignored. The text is also left alone when formField.value already
    // equals what the input shows.
    if (value != null && value.isNotEmpty() && formField.value != input?.text.toString()) {
      input?.setText(value)
    }
  }

      get() {
    return input?.text.toString()
  }

  override fun bindListeners() {}

  override fun updateFieldValue(value: String?) {
    // With no original value, a new value counts as dirty only if it is not a default. For
    // example, "INVALID" leaves isDirty false. Otherwise dirty means different from the original:
    // original "5" and new "6" is dirty, "5" and "5" is not.
    isDirty = if (originalFieldValue == null && value != null) {
      !checkIfDefault(value)
    } else originalFieldValue != value
    formField.value = (value)
    formField.isDirty = isDirty
  }

  private fun checkIfDefault(value: String): Boolean {
    // Default means empty, the literal "INVALID", or anything NumberUtil.checkIfZero accepts.
    return value.isEmpty() || value == "INVALID" || NumberUtil.checkIfZero(value)
  }

  override fun lockField(isLocked: Boolean) {
  }

  override fun setEnabled(isEditable: Boolean, isDisabledOnScreen: Boolean) {
  }

  @Subscribe
  fun onFormFieldValueCalculate(event: FormFieldCalculationCompleteEvent) {
    val update = event.update
    val identifier = update.identifier
    val value = update.value
    if (formField.templateFieldId == identifier) {
      input?.setText(value)
      updateFieldValue(value)
    }
    // This runs for every event, including events for other fields. It first uses the event's
    // value, then re-checks with this field's own text unless a field error is set.
    initTextInputLayoutRequired(value, textInputLayout)
    initRequiredField()
  }
}

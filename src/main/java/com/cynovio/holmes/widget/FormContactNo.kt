/*
 * A phone-number entry built on FormEditText's default layout. It uses a phone keyboard and a
 * MobileNumberInputFilter capped at the metadata maxLength, or 8000 when none is given. Every text
 * change runs validate, which turns the FieldFormatValidator result into an error message stored
 * in formField.error and shown on the layout. The required hint is only re-applied when the input
 * is empty or no error is enabled, so a length or format message is not overwritten.
 */
package com.cynovio.holmes.widget

import android.content.Context
import android.support.design.widget.TextInputLayout
import android.text.Editable
import android.text.InputFilter
import android.text.InputType
import android.text.TextUtils
import android.text.TextWatcher

import com.cynovio.holmes.R
import com.cynovio.holmes.commons.extensions.string.namedFormat
import com.cynovio.holmes.commons.ui.util.MobileNumberInputFilter
import com.cynovio.holmes.commons.util.StringUtils
import com.cynovio.holmes.validator.FieldFormatValidator
import com.cynovio.holmes.validator.ValidationError

class FormContactNo
constructor(context: Context,
            formField: Field,
            required: Boolean,
            headerId: Int,
            disabled: Boolean)
  : FormEditText(context, formField, required, headerId) {

  init {
    input?.inputType = InputType.TYPE_CLASS_PHONE or InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS

    input?.addTextChangedListener(object : TextWatcher {
      override fun afterTextChanged(s: Editable) {
        validate()
      }

      override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {

      }

      override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {

      }
    })

    val metadata = formField.metadata
    // A missing metadata object or a null maxLength both fall back to DEFAULT_MAX_LENGTH.
    val maxLen = metadata?.maxLength ?: DEFAULT_MAX_LENGTH

    val mobileNumberInputFilter = MobileNumberInputFilter(maxLen)
    input?.filters = arrayOf<InputFilter>(mobileNumberInputFilter)
  }

  /**
   * Validate the input to make sure its a valid Mobile number length and format
   */
  private fun validate() {
    // Validation does nothing until textInputLayout exists.
    textInputLayout?.let {
      val metadata = formField.metadata

      formField.error = when (FieldFormatValidator.isValid(formField.type, value, required, metadata)) {
        // The min and max placeholders are filled from metadata. For example, minLength 8 and
        // maxLength 10 fill the message with 8 and 10.
        ValidationError.Length -> context.resources.getString(R.string.error_invalid_mobile_length).namedFormat(
            "min" to metadata?.minLength,
            "max" to metadata?.maxLength
        )
        ValidationError.Format -> context.resources.getString(R.string.error_invalid_mobile_format)
        // A valid number clears any earlier error before showError runs.
        null -> null
      }
      showError(it)
    }
  }

  override fun initTextInputLayoutRequired(value: String?, textInputLayout: TextInputLayout?) {
    val inputString = StringUtils.trimToEmpty(value)
    // "  " trims to empty and goes through. "123" with an error enabled is skipped, so the
    // validation message stays.
    if (TextUtils.isEmpty(inputString) || !textInputLayout!!.isErrorEnabled) {
      super.initTextInputLayoutRequired(inputString, textInputLayout)
    }
  }

  companion object {
    private const val DEFAULT_MAX_LENGTH = 8000
  }
}

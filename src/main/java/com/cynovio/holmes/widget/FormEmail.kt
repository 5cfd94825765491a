/*
 * Specialises the text widget for email input by setting an email keyboard and checking the format
 * after every edit. validate() shows a format error on the TextInputLayout, and the required-field
 * override leaves that error in place while one is shown.
 */
package com.cynovio.holmes.widget

import android.content.Context
import android.support.design.widget.TextInputLayout
import android.text.Editable
import android.text.InputType
import android.text.TextUtils
import android.text.TextWatcher

import com.cynovio.holmes.R
import com.cynovio.holmes.commons.util.StringUtils
import com.cynovio.holmes.validator.FieldFormatValidator

class FormEmail(context: Context, formField: Field, required: Boolean, headerId: Int) : FormEditText(context, formField, required, headerId) {

    init {
        input!!.inputType = InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS or InputType.TYPE_CLASS_TEXT
        // This watcher is added during construction, separate from the base class watcher that
        // bindListeners() attaches.
        input!!.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {}

            override fun afterTextChanged(editable: Editable) {
                validate()
            }
        })
    }

    private fun validate() {
        if (formField.hasError()) {
            return
        }
        if (textInputLayout != null) {
            // A non-null result from the validator means the format check failed.
            if (FieldFormatValidator.isValid(formField.type, value, super.required, formField.metadata) != null) {

                textInputLayout!!.isErrorEnabled = true
                textInputLayout!!.error = context.resources.getString(R.string.error_invalid_email_format)
            } else {
                textInputLayout!!.isErrorEnabled = false
                textInputLayout!!.error = null
            }

        }

    }

    override fun initTextInputLayoutRequired(value: String?, textInputLayout: TextInputLayout?) {
        // Null becomes an empty string, so the base handling always receives non-null text.
        val email = StringUtils.trimToEmpty(value)
        if (!TextUtils.isEmpty(email)) {
            // When the text is non-empty and a format error is already shown, the method returns
            // early so required handling does not replace that error.
            if (textInputLayout!!.isErrorEnabled) {
                return
            }
        }
        super.initTextInputLayoutRequired(email, textInputLayout)

    }
}

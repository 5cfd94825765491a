/*
 * Builds a text-entry form widget that keeps a form field's value in step with what the user
 * types. Setup in init() finds the input views, applies the field's length limit, switches
 * paragraph fields to multi-line input and shows any existing error. bindListeners() attaches a
 * watcher that stores the trimmed text, refreshes the required indicator and hides the keyboard
 * when focus leaves. initRequiredField() shows the required marker either through a standalone
 * TextView or through the TextInputLayout, depending on which views the layout holds.
 */
package com.cynovio.holmes.widget

import android.content.Context
import android.support.design.widget.TextInputLayout
import android.text.Editable
import android.text.InputFilter
import android.text.InputType
import android.text.TextUtils
import android.text.TextWatcher
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.TextView

import com.cynovio.holmes.R
import com.cynovio.holmes.commons.ui.util.UIUtils
import com.cynovio.holmes.commons.util.StringUtils
import com.cynovio.holmes.model.FieldType

open class FormEditText(context: Context, formField: Field, widgetLayoutId: Int, required: Boolean, headerId: Int) : FormWidget(context, formField, widgetLayoutId, headerId) {

    private var requiredText: TextView? = null
    var textInputLayout: TextInputLayout? = null
        private set
    var input: EditText? = null
        private set

    private var textWatcher: TextWatcher? = null

    /**
     * Uses the default edit layout for callers that do not supply their own.
     */
    constructor(context: Context, field: Field, required: Boolean, headerId: Int) : this(context, field, R.layout.widget_form_edit, required, headerId)

    init {
        // The required flag is assigned before init() runs, so it is already set by the time the
        // views are prepared.
        super.required = required
        init()
    }

    // Pushes typed text into the form field and refreshes the required-field indicator.
    private inner class InputTextChangeListener : TextWatcher {
        override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}

        override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {}

        override fun afterTextChanged(editable: Editable) {
            updateFieldValue(StringUtils.trim(editable.toString()))
            // Uses the trimmed length, so text of only spaces counts as missing, matching the
            // stored field value.
            toggleMissingFieldIndicatorDisplay(TextUtils.isEmpty(StringUtils.trim(editable.toString())))
            initRequiredField()
        }
    }

    private fun init() {
        requiredText = layout.findViewById(R.id.field_required_value)
        textInputLayout = layout.findViewById(R.id.field_edit_input_layout)
        input = layout.findViewById(R.id.field_edit)
        input?.imeOptions = EditorInfo.IME_ACTION_DONE
        val type = formField.type
        val maxLength = formField.maxLength
        // A length of zero or less means no limit; for example, 50 caps input at 50 characters.
        if (maxLength > 0) {
            // This replaces any filters the EditText already had with the single length filter.
            input?.filters = arrayOf<InputFilter>(InputFilter.LengthFilter(maxLength))
        }
        // Only paragraph fields get multi-line input; other types keep the input type from the
        // layout.
        if (FieldType.PARAGRAPH.intValue == type) {
            input?.inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_MULTI_LINE

        }
        // The layout must contain the TextInputLayout, or this assertion throws.
        showError(textInputLayout!!)
    }

    override var value: String?
        get() = StringUtils.trim(input?.text.toString())
        set(value) {
            // Skips setText when the text is unchanged, which also avoids firing the text
            // watchers; the comparison uses the untrimmed value.
            if (TextUtils.equals(value, input?.text.toString())) {
                return
            }
            if (input != null) {
                input!!.setText(StringUtils.trim(value))
            }

        }

    private fun hideSoftKeyboard() {
        val input = input
        if (input != null) {
            UIUtils.hideSoftKeyboard(context, input)
        }
    }

    override fun bindListeners() {
        // The same watcher instance is kept and reused on later calls.
        if (textWatcher == null) {
            textWatcher = InputTextChangeListener()
        }
        if (input != null) {
            input!!.addTextChangedListener(textWatcher)
        }

        if (input != null) {
            input!!.onFocusChangeListener = object : View.OnFocusChangeListener {
                override fun onFocusChange(view: View, hasFocus: Boolean) {
                    // The keyboard is hidden only when focus leaves, not when focus arrives.
                    if (!hasFocus) {
                        hideSoftKeyboard()
                    }

                }
            }
        }

    }

    override fun initRequiredField() {
        // When the field already has an error, the required indicator is left untouched.
        if (formField.hasError()) {
            return
        }
        if (textInputLayout == null && requiredText != null) {
            // The value is trimmed, so for a required field "  " counts as empty and shows the
            // marker, while "a" hides it.
            if (!super.required || value != null && value!!.length != 0) {
                if (requiredText != null) {
                    requiredText!!.visibility = View.GONE
                }
            } else {
                if (requiredText != null) {
                    requiredText!!.visibility = View.VISIBLE
                }
            }
        } else {
            initTextInputLayoutRequired(value, textInputLayout)
        }

    }
}

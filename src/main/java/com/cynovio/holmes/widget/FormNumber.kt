package com.cynovio.holmes.widget

import android.content.Context
import android.support.design.widget.TextInputLayout
import android.text.Editable
import android.text.InputFilter
import android.text.InputType
import android.text.Spanned
import android.text.TextUtils
import android.text.TextWatcher
import android.view.KeyEvent
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.TextView
import com.cynovio.holmes.R
import com.cynovio.holmes.broadcast.event.FormFieldUpdate
import com.cynovio.holmes.broadcast.event.FormFieldValueChangeEvent
import com.cynovio.holmes.commons.broadcast.event.EventBusFactory
import com.cynovio.holmes.commons.ui.util.UIUtils
import com.cynovio.holmes.commons.util.StringUtils
import com.cynovio.holmes.model.repo.FormField
import com.google.common.eventbus.EventBus
import java.math.BigDecimal
import java.util.regex.Pattern

class FormNumber(context: Context, formField: Field, required: Boolean, headerId: Int) : FormWidget(context, formField, R.layout.widget_form_edit, headerId) {
    var input: EditText? = null
        private set
    private var textWatcher: TextWatcher? = null
    /**
     * Guava's [EventBus]
     */
    private val eventBus: EventBus = EventBusFactory.getInstance().eventBus
    /**
     * TextInputLayout for displaying errors on user input
     */
    private var textInputLayout: TextInputLayout? = null
    /**
     * Indicates whether the value of the field has changed since the last end of editing
     */
    private var hasChangedValue: Boolean = false
    /**
     * Compiled [Pattern] used by the [InputDecimalPlacesFilter].
     */
    private var numberFormatPattern: Pattern? = null

    /**
     * Trims surrounding whitespace, so a value typed with spaces is read without them.
     */
    override var value: String?
        get() =input?.getText().toString().trim()
        set(value) {
            // The input text is replaced only when it differs from the new value.
            if (!TextUtils.equals(value, input?.getText().toString())) {
                input?.setText(StringUtils.trim(value))
            }
        }

    init {
        super.required = required
        textInputLayout = layout.findViewById<TextInputLayout>(R.id.field_edit_input_layout)
        input = layout.findViewById<EditText>(R.id.field_edit)

        // DONE is the action the editor listener below reacts to.
        input?.setImeOptions(EditorInfo.IME_ACTION_DONE)

        if (formField.decimalPlaces === 0) {
            // If the number shouldn't have any decimal places,
            // only accept integer numbers and a negative number
            input?.setInputType(InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_FLAG_SIGNED)
            numberFormatPattern = Pattern.compile(PATTERN_NO_DECIMAL_PLACE)
        } else {
            // If the number should have decimal places,
            // accept any number (only if match with the pattern) and negative number
            input?.setInputType(InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_FLAG_DECIMAL or InputType.TYPE_NUMBER_FLAG_SIGNED)
            // "999" becomes the field's decimal places. With 2 places the fraction part is
            // \d{0,2}, so "10.99" is accepted and "10.999" is rejected.
            numberFormatPattern = Pattern.compile(PATTERN_DECIMAL.replace("999", formField.decimalPlaces.toString()))
        }

        textInputLayout?.let { super.showError(it) }
    }

    override fun bindListeners() {
        // A single watcher instance is kept across calls.
        if (textWatcher == null) {
            textWatcher = InputTextChangeListener()
        }
        input?.addTextChangedListener(textWatcher)
        // To apply filtering when user types in input
        input?.setFilters(arrayOf<InputFilter>(InputDecimalPlacesFilter()))

        // Throws if the field is not a FormField. Without a template field id no end-of-editing
        // listeners are set, so no change event is ever posted.
        val templateFieldId = (this.formField as FormField).templateFieldId
        if (!templateFieldId.isNullOrBlank()) {
            /** post change event only when dismissing the keyboard  */
            input?.setOnEditorActionListener(object : TextView.OnEditorActionListener {
                override fun onEditorAction(v: TextView?, actionId: Int, event: KeyEvent?): Boolean {
                    if (actionId === EditorInfo.IME_ACTION_DONE) {
                        onEndEditing()
                    }
                    // Returning false lets the default DONE handling run, which hides the
                    // keyboard.
                    return false
                }
            })
            /**
             * only post change event if the value of the field has changed and the focus is lost
             */
            input?.setOnFocusChangeListener { v, hasFocus ->
                if (hasFocus) {
                    // do nothing with focus received
                    return@setOnFocusChangeListener
                }

                // Leaving the field posts only if the text changed since the last end of editing.
                // The keyboard is hidden either way.
                if (hasChangedValue) {
                    onEndEditing()
                }
                hideSoftKeyboard()
            }
        }
    }

    /**
     * Called when the user has finished typing the input
     */
    private fun onEndEditing() {
        // Writes the normalised stored value back into the input. For example, "1.5" becomes
        // "1.50" with 2 decimal places.
        modifyInputProgrammaticallyIfNotEmpty()
        // Reset after the rewrite, so the next focus loss does not repost without a new edit.
        hasChangedValue = false
        // Posts the input text after the rewrite, so it carries the normalised value.
        postValueChangeEvent()
    }

    private fun hideSoftKeyboard() {
        input?.let { UIUtils.hideSoftKeyboard(context, it) }
    }

    private inner class InputTextChangeListener : TextWatcher {

        override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {

        }

        override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {

        }

        override fun afterTextChanged(s: Editable) {
            var value = s.toString().trim()
            val emptyValue = value.isEmpty()

            // ROUND_UNNECESSARY throws if the value has more fraction digits than decimalPlaces.
            // The input filter keeps typed text within that limit. With 0 places, "-" alone is the
            // only non-numeric text allowed.
            if (!emptyValue && isDecimalValue(value)) {
                // we normalise the value to the number of decimal places of the field.
                // This must not be done when the value is only a minus sign or a decimal point
                // e.g.: -
                //       .
                value = BigDecimal(value).setScale(formField.decimalPlaces, BigDecimal.ROUND_UNNECESSARY).toPlainString()
            }

            // Set for every change, including clearing, so a cleared field is still posted on
            // focus loss.
            hasChangedValue = true
            super@FormNumber.updateFieldValue(value)
            super@FormNumber.toggleMissingFieldIndicatorDisplay(emptyValue)
            initRequiredField()
        }

        /**
         * Indicates whether the current `value` can be handled as a decimal number,
         * i.e. it is not a lone minus sign or decimal point
         *
         * @param value the value to check
         *
         * @return false if the `value` is only "-" or "." or true otherwise
         */
        private fun isDecimalValue(value: String): Boolean {
            // Only a one-character "-" or "." is rejected. "-." cannot reach here because the
            // pattern excludes it.
            val singleZero = value.length == 1
            return !(singleZero && (value[0] == '-' || value[0] == '.'))
        }
    }

    /**
     * This filter is applied on the inputs to make sure
     * that there are no decimals present after
     * the maximum number of decimal places defined
     * for this field.
     */
    private inner class InputDecimalPlacesFilter : InputFilter {

        /**
         * Builds the text as it would look after the edit and keeps the edit only if the whole
         * result matches. Returning "" drops inserted text. A deletion always goes through, since
         * its replacement is already empty.
         */
        override fun filter(source: CharSequence, start: Int, end: Int, dest: Spanned, dstart: Int, dend: Int): CharSequence? {
            // Create the result string and check with pattern of this filter
            val result = StringBuilder(dest.toString().substring(0, dstart))
                    .append(source.subSequence(start, end))
                    .append(dest.toString().substring(dend)).toString()
            // Test if the result matches the defined pattern
            val matcher = numberFormatPattern?.matcher(result)

            // With no compiled pattern, every insertion is rejected.
            if(matcher != null) {
                if (matcher.matches()) {
                    // Returning null means that the new input is allowed
                    return null
                }
            }

            // Returned string here means we modify the input (in this case we remove it)
            return ""
        }
    }

    /**
     * Modifies the input text programmatically with the value of the field,
     * disabling the input while doing so
     */
    private fun modifyInputProgrammaticallyIfNotEmpty() {
        val fieldValue = formField.value
        // An empty or blank stored value leaves the input untouched.
        if (fieldValue.isNullOrBlank()) {
            return
        }

        input?.setEnabled(false)
        input?.setText(fieldValue) // set the string value to the EditText
        // Moves the cursor to the end, so typing continues after the rewritten text.
        input?.setSelection(fieldValue.length) // move cursor to the end
        input?.setEnabled(true)
    }

    override fun initRequiredField() {
        if (formField.hasError()) {
            return
        }
        // Skipped while the field has an error, so the error text is not replaced by the
        // required-field message.
        super@FormNumber.initTextInputLayoutRequired(value, textInputLayout)
    }


    /**
     * Posts a [FormFieldValueChangeEvent] to inform
     * that a value has been typed in the [input]
     * by the user
     */
    private fun postValueChangeEvent() {
        val fieldId = formField.templateFieldId

        val field = this.formField as FormField

        // Only fields with a template field id post the event
        if (!fieldId.isNullOrBlank()) {
            val inputEvent = FormFieldUpdate(
                    fieldId,
                    this.input?.getText().toString(),
                    field)
            eventBus.post(FormFieldValueChangeEvent(inputEvent))
        }
    }

    /**
     * The empty string matches both patterns, so the field can be cleared. Both patterns allow at
     * most 15 integer digits and an optional leading minus.
     */
    companion object {
        /**
         * The pattern used for decimal number values. E.g.: "10", "10.99", "-10", "-10.99".
         * "999" is replaced by the number of decimal places of the field.
         */
        private val PATTERN_DECIMAL = "^(?!-\\.)^(\\-)?\\d{1,15}\\.\\d{0,999}$|^(\\-)?\\d{0,15}$"
        /**
         * The pattern used for not decimal number values. E.g.: "10", "-10".
         */
        private val PATTERN_NO_DECIMAL_PLACE = "^(\\-)?\\d{0,15}$"
    }

}

/*
 * Shows a form field whose value is a random code generated on demand rather than typed. Tapping
 * the generate label fills the input with random characters drawn from a fixed alphabet, then
 * hides the label. Tapping a filled input copies the code to the clipboard. A text watcher passes
 * each change to updateFieldValue and then re-runs the required-field check.
 */
package com.cynovio.holmes.widget

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.support.design.widget.TextInputLayout
import android.text.Editable
import android.text.InputType
import android.text.TextUtils
import android.text.TextWatcher
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast

import com.cynovio.holmes.R
import com.cynovio.holmes.util.ToastManager

import java.security.SecureRandom

class FormRandomCodeGenerator(context: Context, formField: Field, required: Boolean, headerId: Int) : FormWidget(context, formField, R.layout.widget_form_random_code_generator, headerId) {

    /**
     * Holds 32 characters, which divides 256 evenly, so the byte mapping below picks each
     * character equally often.
     */
    private val CODE_CHARACTERS = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789"

    private var textInputLayout: TextInputLayout? = null
    private lateinit var input: EditText
    private var generateCodeLbl: TextView? = null

    init {
        this.required = required
        init()
    }

    /**
     * The setter ignores null or empty input, so clearing the value from outside leaves the
     * current code in place.
     */
    override var value: String?
        get() {
        return input.text.toString()
    }

        set(value) {
        if (!TextUtils.isEmpty(value))
            input.setText(value)
    }

    private fun init() {

        textInputLayout = layout.findViewById(R.id.field_edit_input_layout)
        generateCodeLbl = layout.findViewById(R.id.lbl_generate_code)

        input = layout.findViewById<View>(R.id.field_edit_code) as EditText
        // TYPE_NULL keeps the keyboard closed, so text only arrives from the generator or the
        // value setter.
        input.inputType = InputType.TYPE_NULL
        input.imeOptions = EditorInfo.IME_ACTION_DONE

        showError(textInputLayout as TextInputLayout)

    }

    /**
     * Returns early when the field already has an error, so that error message is not replaced.
     */
    override fun initRequiredField() {
        if (formField.hasError()) {
            return
        }

        initTextInputLayoutRequired(value, textInputLayout)

    }

    override fun bindListeners() {

        generateCodeLbl?.setOnClickListener {
            val random = SecureRandom()
            // The code length equals formField.maxLength, and a maxLength of zero produces an
            // empty code.
            val bytes = ByteArray(formField.maxLength)
            random.nextBytes(bytes)

            // Map each random byte onto the code alphabet
            val stringBuilder = StringBuilder()
            for (aByte in bytes) {
                val id = aByte.toInt()
                // For example, byte -37 gives -37 % 32 = -5, abs 5, which is 'F'. Bytes of either
                // sign cover indexes 0..31.
                val idx = Math.abs(id % CODE_CHARACTERS.length)
                stringBuilder.append(CODE_CHARACTERS[idx])
            }

            input.setText(stringBuilder.toString())

            // Hiding the label means a code can only be generated once from this view.
            generateCodeLbl?.visibility = View.GONE
        }

        // Tapping a filled-in code copies it to the clipboard
        input.setOnClickListener {
            val text = input.text

            if (text.isNotEmpty()) {
                val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                val clip = ClipData.newPlainText("Code Generated for Field: ${formField.label}",input.text.toString())
                clipboard.setPrimaryClip(clip)

                ToastManager.showToast(context, "Copied Code to Clipboard", Toast.LENGTH_SHORT)
            }
        }

        input.addTextChangedListener(InputTextChangeListener())

        textInputLayout?.isEnabled = isEditable

        // The generate label is shown only when the field is editable and has no stored value.
        if (isEditable) {
            val value = formField.value

            if (!value.isNullOrBlank()) {
                generateCodeLbl?.visibility = View.GONE
                return
            }

            generateCodeLbl?.visibility = View.VISIBLE

        } else {
            generateCodeLbl?.visibility = View.GONE
        }
    }

    private inner class InputTextChangeListener : TextWatcher {
        override fun afterTextChanged(s: Editable) {

            initRequiredField()
        }

        override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
        }

        override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {

            updateFieldValue(s.toString())
        }

    }
}

/*
 * Presents a time field as a read-only text box whose value is picked in a TimeDialog, and mirrors
 * every text change into the form field. Text can come from the dialog callback, which formats
 * seconds according to options.isMilitaryTime. It can also come from the value setter, which
 * normalises input to HH:mm. Once bindListeners has attached the watcher, either path calls
 * updateFieldValue and then initRequiredField.
 */
package com.cynovio.holmes.widget

import android.content.Context
import android.support.design.widget.TextInputLayout
import android.text.Editable
import android.text.InputType
import android.text.TextWatcher
import android.view.inputmethod.EditorInfo
import android.widget.EditText

import com.cynovio.holmes.R
import com.cynovio.holmes.commons.extensions.exception.messageOrClassname
import com.cynovio.holmes.commons.logs.Logger
import com.cynovio.holmes.util.DateTimeUtil
import com.cynovio.holmes.widget.dialog.DialogCallback
import com.cynovio.holmes.widget.dialog.TimeDialog

import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Locale

internal class FormTime(context: Context, field: Field, options: DateTimePickerOptions, required: Boolean, headerId: Int) : FormWidget(context, field, R.layout.widget_form_time, headerId) {
    private val options: DateTimePickerOptions
    private var requiredText: TextInputLayout? = null
    private lateinit var time: EditText

    /**
     * Parses and reformats with HH:mm, so "9:05" becomes "09:05". Input that fails to parse is
     * only logged, and the current text is kept.
     */
    override var value: String?
        get() = time!!.text.toString()
        set(input) {
            try {
                val sdf = SimpleDateFormat(TIME_FORMAT, Locale.getDefault())
                val date = sdf.parse(input)
                time!!.setText(sdf.format(date))
            } catch (e: ParseException) {
                Logger.w(TAG, e.messageOrClassname())
            }

        }

    init {
        this.options = options
        super.required = required
        init()
    }

    private fun init() {
        requiredText = layout.findViewById(R.id.field_edit_time_layout) as TextInputLayout?
        time = layout.findViewById(R.id.field_edit_time)
        // TYPE_NULL keeps the soft keyboard from opening for this box, leaving the dialog and the
        // value setter as the ways to change the text.
        time!!.inputType = InputType.TYPE_NULL
        time!!.imeOptions = EditorInfo.IME_ACTION_DONE
        showError(requiredText!!)
    }

    override fun initRequiredField() {
        // An existing field error stays displayed and is not replaced by the required-field check.
        if (formField.hasError()) {
            return
        }
        initTextInputLayoutRequired(time!!.text.toString(), requiredText)
    }

    override fun bindListeners() {
        val isMilitaryTime = options.isMilitaryTime
        val callback = object : DialogCallback<Long> {
            override fun setFieldValue(`object`: Long?) {
                time!!.setText(DateTimeUtil.toTimeFormatFromSeconds(`object`, isMilitaryTime))
            }
        }
        TimeDialog(context, time, options, callback).bindListeners()
        time!!.addTextChangedListener(InputTextChangeListener())
    }

    /**
     * onTextChanged stores the new text before afterTextChanged re-runs the required check against
     * it.
     */
    private inner class InputTextChangeListener : TextWatcher {
        override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}

        override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
            super@FormTime.updateFieldValue(s.toString())
        }

        override fun afterTextChanged(s: Editable) {
            this@FormTime.initRequiredField()
        }
    }

    companion object {

        private val TAG = "com.cynovio.holmes.widget.FormTime"
        private val TIME_FORMAT = "HH:mm"
    }

}

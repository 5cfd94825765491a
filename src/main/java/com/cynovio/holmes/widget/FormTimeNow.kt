/*
 * Presents a time field as a read-only text box that is filled by tapping a label that inserts the
 * current time, and mirrors each text change into the form field. The value setter normalises
 * input to HH:mm:ss, while the label writes the time through
 * DateTimeUtil.MOBILE_UI_TIME_FORMATTER. bindListeners also applies isEditable: the input layout
 * is enabled and the label shown only when the widget is editable. The label and the input layout
 * are each null-checked before use there.
 */
package com.cynovio.holmes.widget

import android.content.Context
import android.support.design.widget.TextInputLayout
import android.text.Editable
import android.text.InputType
import android.text.TextWatcher
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.TextView

import com.cynovio.holmes.R
import com.cynovio.holmes.commons.extensions.exception.messageOrClassname
import com.cynovio.holmes.commons.logs.Logger
import com.cynovio.holmes.util.DateTimeUtil

import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

internal class FormTimeNow(context: Context, field: Field, options: DateTimePickerOptions, required: Boolean, headerId: Int) : FormWidget(context, field, R.layout.widget_form_time_now, headerId) {
    private val options: DateTimePickerOptions
    private var requiredText: TextInputLayout? = null
    private var getTimeNowLbl: TextView? = null
    private lateinit var time: EditText

    /**
     * Parses and reformats with HH:mm:ss, so "9:05:07" becomes "09:05:07". Unparseable input is
     * logged, and the text is left unchanged.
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
        getTimeNowLbl = layout.findViewById(R.id.lbl_get_time_now) as TextView?
        time = layout.findViewById(R.id.field_edit_time)
        // TYPE_NULL keeps the soft keyboard from opening, so the text changes only through the now
        // label or the value setter.
        time!!.inputType = InputType.TYPE_NULL
        time!!.imeOptions = EditorInfo.IME_ACTION_DONE
        showError(requiredText!!)
    }

    override fun initRequiredField() {
        if (formField.hasError()) {
            return
        }
        initTextInputLayoutRequired(time!!.text.toString(), requiredText)
    }

    override fun bindListeners() {
        if (getTimeNowLbl != null) {
            // Setting the text fires InputTextChangeListener, which passes the time on to the
            // field and re-checks the required state.
            getTimeNowLbl!!.setOnClickListener {
                val nowTime = DateTimeUtil.MOBILE_UI_TIME_FORMATTER.format(Date())
                time!!.setText(nowTime)
            }
        }

        time!!.addTextChangedListener(InputTextChangeListener())

        if (requiredText != null) {
            requiredText!!.isEnabled = isEditable
        }

        // A non-editable widget hides the now label, which removes the way to insert the current
        // time.
        if (isEditable) {
            if (getTimeNowLbl != null) {
                getTimeNowLbl!!.visibility = View.VISIBLE
            }
        } else {
            if (getTimeNowLbl != null) {
                getTimeNowLbl!!.visibility = View.GONE
            }
        }

    }

    private inner class InputTextChangeListener : TextWatcher {
        override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}

        override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
            super@FormTimeNow.updateFieldValue(s.toString())
        }

        override fun afterTextChanged(s: Editable) {
            this@FormTimeNow.initRequiredField()
        }
    }

    companion object {

        private val TAG = "com.cynovio.holmes.widget.FormTimeNow"
        private val TIME_FORMAT = "HH:mm:ss"
    }

}

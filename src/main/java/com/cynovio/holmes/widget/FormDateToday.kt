/*
 * Shows one date as a read-only EditText whose UI-formatted text is the field's value, plus a
 * label that writes today's date into it. Setting value or clicking the label only changes the
 * text. The text watcher then converts each change with DateTimeUtil.toWebDateFormat, passes it to
 * updateFieldValue and refreshes the required state.
 */
package com.cynovio.holmes.widget

import android.content.Context
import android.support.design.widget.TextInputLayout
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.view.View
import android.widget.EditText
import android.widget.TextView
import com.cynovio.holmes.R
import com.cynovio.holmes.util.DateTimeUtil
import java.util.Date

/**
 * Widget for date
 */
class FormDateToday(context: Context,
                    formField: Field,
                    private val options: DateTimePickerOptions?,
                    required: Boolean, headerId: Int) : FormWidget(context, formField,
        R.layout.widget_form_date_today, headerId) {

    private var textInputLayout: TextInputLayout? = null
    private var getDateTodayLbl: TextView? = null
    private lateinit var input: EditText

    init {
        this.required = required
        init()
    }

    override var value: String?
        get() = "${input.text}"

        set(value) {
        // TextUtils.isEmpty is also true for null, so null or empty input keeps the current text,
        // and the !! below never sees null.
        if (!TextUtils.isEmpty(value)) {
            input.setText(DateTimeUtil.toWebUiDateFormat(value!!))
        }

    }

    private fun init() {
        textInputLayout = layout.findViewById(R.id.field_edit_input_layout)
        getDateTodayLbl = layout.findViewById(R.id.lbl_get_date_today)
        input = layout.findViewById(R.id.field_edit_date)

        // No keyboard input; the date is set by the picker or the "today" label
        input.inputType = 0

        input.imeOptions = 6 // EditorInfo.IME_ACTION_DONE
        showError(textInputLayout!!)
    }

    /**
     * Checks the displayed UI-format text, not the web-format string sent through
     * updateFieldValue.
     */
    override fun initRequiredField() {
        if (formField.hasError()) {
            return
        }

        initTextInputLayoutRequired(value, textInputLayout)
    }

    override fun bindListeners() {
        getDateTodayLbl?.setOnClickListener {
            // This setText fires InputTextChangeListener, so the new date reaches updateFieldValue
            // in web format.
            val date = DateTimeUtil.WEB_UI_DATE_FORMATTER.format(Date())
            input.setText(date)
        }

        input.addTextChangedListener(InputTextChangeListener())
        // When not editable, the layout is disabled and the label hidden, so the today shortcut
        // cannot be clicked.
        textInputLayout?.isEnabled = isEditable
        if (isEditable) {
            getDateTodayLbl?.visibility = View.VISIBLE
        } else {
            getDateTodayLbl?.visibility = View.GONE
        }
    }

    private inner class InputTextChangeListener : TextWatcher {

        override fun beforeTextChanged(s: CharSequence, start: Int, count: Int,
                                       after: Int) {

        }

        override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
            // Runs on each text change, whether it comes from the setter or the today label.
            updateFieldValue(DateTimeUtil.toWebDateFormat(s.toString()))
        }

        override fun afterTextChanged(s: Editable) {
            this@FormDateToday.initRequiredField()
        }
    }
}

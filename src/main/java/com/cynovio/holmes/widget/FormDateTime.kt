/*
 * Presents one form field as a pair of read-only date and time EditTexts whose joined text, date
 * then DateTimeUtil.DATE_TIME_TOKEN_SEPARATOR then time, is the field's value. The value setter
 * splits an incoming string with the nested DateTime parser and fills each box, and DateDialog and
 * TimeDialog edit the boxes afterwards. Two cross-linked text watchers pass each edit to
 * updateFieldValue and re-run initRequiredField. When only one box is filled they fill the other,
 * and when one is cleared they clear the other.
 */
package com.cynovio.holmes.widget

import android.content.Context
import android.support.design.widget.TextInputLayout
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.widget.EditText
import com.cynovio.holmes.R
import com.cynovio.holmes.commons.extensions.exception.messageOrClassname
import com.cynovio.holmes.commons.logs.Logger
import com.cynovio.holmes.commons.util.HolmesPreferences
import com.cynovio.holmes.util.DateTimeUtil
import com.cynovio.holmes.widget.dialog.DateDialog
import com.cynovio.holmes.widget.dialog.TimeDialog
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Widget for time and date.
 */
class FormDateTime(context: Context,
                   formField: Field,
                   private val options: DateTimePickerOptions,
                   required: Boolean, headerId: Int)
    : FormWidget(context, formField,
        R.layout.widget_form_date_time, headerId) {
    private lateinit var time: EditText
    private lateinit var date: EditText
    private var timeLayout: TextInputLayout? = null
    private var dateLayout: TextInputLayout? = null

    /**
     * Runs init here so the lateinit views exist before any caller reads or sets value.
     */
    init {
        this.required = required
        init()
    }

    /**
     * With both boxes empty the getter still returns the separator on its own, not an empty
     * string.
     */
    override var value: String?
        get() = ("${date.text}" + DateTimeUtil.DATE_TIME_TOKEN_SEPARATOR
            + "${time.text}")

        set(value) {

        // Expects a non-null value; an empty string makes fromString return null, so both boxes
        // stay untouched.
        val dateTime = DateTime.fromString(value!!)

        if (dateTime != null) {
            // A date equal to DEFAULT_DATE_VALUE counts as unset, so the date box keeps its
            // current text.
            if(DateTimeUtil.DEFAULT_DATE_VALUE != dateTime.date) {
                date.setText(DateTimeUtil.toWebUiDateFormat(value))
            }

            if(DateTimeUtil.DEFAULT_TIME_VALUE != dateTime.time) {
                try {
                    // Parsing and re-formatting with HH:mm normalises the time: "9:05" becomes
                    // "09:05", and "14:30:00" becomes "14:30" because parse reads only the leading
                    // match. An unparseable time is logged and the box keeps its text.
                    val format = SimpleDateFormat("HH:mm", Locale.getDefault())
                    val parsedTime = format.parse(dateTime.time)
                    time.setText(format.format(parsedTime))
                } catch (e: ParseException) {
                    Logger.w(TAG, e.messageOrClassname())
                }
            }
        }
    }

    private fun init() {
        date = layout.findViewById(R.id.field_edit_date)
        time = layout.findViewById(R.id.field_edit_time)
        timeLayout = layout.findViewById(R.id.field_edit_time_layout)
        dateLayout = layout.findViewById(R.id.field_edit_date_layout)

        // inputType 0 (TYPE_NULL) stops keyboard typing, so the boxes change only through the
        // dialogs, the watchers or the setter; imeOptions 6 is IME_ACTION_DONE.
        date.inputType = 0
        date.imeOptions = 6

        time.inputType = 0
        time.imeOptions = 6

        // Both layouts must exist in widget_form_date_time, or these calls throw during
        // construction.
        showError(timeLayout!!)
        showError(dateLayout!!)
    }

    override fun initRequiredField() {
        // While the form field reports an error, this pass is skipped and both layouts are left as
        // they are.
        if (formField.hasError()) {
            return
        }

        initTextInputLayoutRequired(("${date.text}"), dateLayout)
        initTextInputLayoutRequired(("${time.text}"), timeLayout)
    }

    override fun bindListeners() {
        val context = context

        DateDialog(context, date, options).bindListeners()
        TimeDialog(context, time, options).bindListeners()

        val isMilitaryTime = options.isMilitaryTime
        // Each watcher holds the opposite box, so an edit in one can fill or clear the other.
        date.addTextChangedListener(DateInputTextChangeListener(isMilitaryTime, time))
        time.addTextChangedListener(TimeInputTextChangeListener(date))
    }

    /**
     * Keeps the date box in step with the time box. The date write is held back until
     * afterTextChanged, and that setText fires DateInputTextChangeListener, which sees a non-empty
     * time and pushes the joined value again.
     */
    private inner class TimeInputTextChangeListener(private val date: EditText) : TextWatcher {
        private var autoSetDate: Boolean = false
        private var dateValue: String? = null

        override fun beforeTextChanged(s: CharSequence, start: Int, count: Int,
                                       after: Int) {

        }

        override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
            val dateStr = "${this.date.text}"
            val timeStr = "${s}"

            // Reset on every change so a flag left from an earlier edit cannot set the date again.
            autoSetDate = false
            if (TextUtils.isEmpty(dateStr) && !TextUtils.isEmpty(timeStr)) {
                // Auto-Set Date, if currently empty
                autoSetDate = true
                // Example: entering a time while the date is empty first pushes the web form of
                // the empty date plus the time. Then afterTextChanged writes today's date, and the
                // date watcher pushes today plus the time.
                val dateToday = Date()
                dateValue = DateTimeUtil.toWebUiDateFormat(dateToday)
            }

            if (TextUtils.isEmpty(timeStr)) {
                // Clearing the time also clears a filled date and empties the field value; the
                // date watcher then sees both boxes empty and sets nothing.
                autoSetDate = !TextUtils.isEmpty(dateStr)
                dateValue = HolmesPreferences.EMPTY_STRING
                updateFieldValue(HolmesPreferences.EMPTY_STRING)
                return
            }

            val webFormatDate = DateTimeUtil.toWebDateFormat(dateStr)
            this@FormDateTime.updateFieldValue(webFormatDate + DateTimeUtil.DATE_TIME_TOKEN_SEPARATOR + timeStr)
        }

        override fun afterTextChanged(s: Editable) {
            if (autoSetDate) {
                date.setText(dateValue)
            }

            this@FormDateTime.initRequiredField()
        }
    }

    /**
     * Mirrors the time watcher: a date entered while the time is empty fills the time with zero
     * seconds, formatted by toTimeFormatFromSeconds according to isMilitaryTime.
     */
    private inner class DateInputTextChangeListener(private val isMilitaryTime: Boolean,
                                                    private val time: EditText)
        : TextWatcher {
        private var autoSetTime: Boolean = false
        private var timeValue: String? = null

        override fun beforeTextChanged(s: CharSequence, start: Int,
                                       count: Int, after: Int) {

        }

        override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
            val timeStr = "${this.time.text}"
            val dateStr = "${s}"

            // Unlike the time watcher, the flag is not reset here; afterTextChanged clears it once
            // used.
            if (TextUtils.isEmpty(timeStr) && !TextUtils.isEmpty(dateStr)) {
                // Auto-Set Time, if currently empty
                autoSetTime = true
                timeValue = DateTimeUtil.toTimeFormatFromSeconds(0, isMilitaryTime)
            }

            if (TextUtils.isEmpty(dateStr)) {
                // Clearing the date clears a filled time too; the time watcher then finds both
                // empty and stops there.
                autoSetTime = !TextUtils.isEmpty(timeStr)
                timeValue = HolmesPreferences.EMPTY_STRING
                updateFieldValue(HolmesPreferences.EMPTY_STRING)
                return
            }

            val webFormatDate = DateTimeUtil.toWebDateFormat(dateStr)
            this@FormDateTime.updateFieldValue(webFormatDate + DateTimeUtil.DATE_TIME_TOKEN_SEPARATOR + timeStr)
        }

        override fun afterTextChanged(s: Editable) {
            if (autoSetTime) {
                autoSetTime = false
                time.setText(timeValue)
            }

            this@FormDateTime.initRequiredField()
        }
    }

    /**
     * Holds the two halves of a joined value; the setters are private, so only fromString fills
     * them.
     */
    private class DateTime {
        var date: String? = null
            private set
        var time: String? = null
            private set

        companion object {
            internal fun fromString(dateTime: String): DateTime? {
                return if (!TextUtils.isEmpty(dateTime)) {
                    // The separator is used as a regex and trailing empty pieces are dropped, so a
                    // value ending in the separator yields only a date; a missing piece becomes
                    // EMPTY_STRING.
                    val field = dateTime.split(DateTimeUtil.DATE_TIME_TOKEN_SEPARATOR.toRegex()).dropLastWhile{ it.isEmpty() }.toTypedArray()
                    val dt = DateTime()
                    dt.date = field.getOrElse(0) { HolmesPreferences.EMPTY_STRING }
                    dt.time = field.getOrElse(1) { HolmesPreferences.EMPTY_STRING }

                    dt
                } else {
                    null
                }
            }
        }
    }

    companion object {
        private val TAG = FormDateTime::class.java.canonicalName!!
    }
}

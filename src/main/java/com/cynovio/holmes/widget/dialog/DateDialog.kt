/*
 * Opens a date picker when the bound text field is tapped, preset to the date parsed from the
 * field, or to now when the field is empty or cannot be parsed. One Calendar runs through the
 * whole path: showDatePicker builds it, and createDateDialog reads its year, month and day.
 * setDateLimit may overwrite its time of day, and the set listener writes the picked date back
 * into it before formatting the field. bindListeners must be called before a tap opens the picker.
 */
package com.cynovio.holmes.widget.dialog

import android.app.DatePickerDialog
import android.content.Context
import android.content.DialogInterface
import android.text.TextUtils
import android.text.format.DateUtils
import android.view.View
import android.widget.DatePicker
import android.widget.EditText

import com.cynovio.holmes.R
import com.cynovio.holmes.util.DateTimeUtil
import com.cynovio.holmes.widget.DateTimePickerOptions

import java.util.Calendar
import java.util.Date
import java.util.TimeZone

class DateDialog(private val context: Context, private val dateTextInput: EditText, private val options: DateTimePickerOptions?) {

    /**
     * Only the Clear button uses this, and it always passes null.
     */
    private var dialogCallback: DialogCallback<Date>? = null

    fun bindListeners() {
        dateTextInput.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                showDatePicker()
            }
        })
    }

    fun showDatePicker() {
        val cal = Calendar.getInstance()

        val date = dateTextInput.text.toString()

        if (!TextUtils.isEmpty(date)) {
            val inputDate = DateTimeUtil.parseDate(date)

            if (inputDate != null) {
                cal.time = inputDate
            }
        }

        val picker = createDateDialog(cal)
        picker.show()
    }

    fun createDateDialog(calendar: Calendar): DatePickerDialog {

        val year = calendar.get(Calendar.YEAR)
        // Calendar.MONTH is zero-based, as DatePickerDialog expects, so March is passed as 2 with
        // no adjustment and comes back the same way in onDateSet.
        val month = calendar.get(Calendar.MONTH)
        val day = calendar.get(Calendar.DAY_OF_MONTH)

        val pickerDialog = DatePickerDialog(context, object : DatePickerDialog.OnDateSetListener {
            override fun onDateSet(view: DatePicker, year: Int, monthOfYear: Int, dayOfMonth: Int) {
                // This changes the calendar passed to createDateDialog, so the picked date keeps
                // that calendar's time of day, which setDateLimit may have changed.
                calendar.set(year, monthOfYear, dayOfMonth)
                dateTextInput.setText(DateTimeUtil.toWebUiDateFormat(calendar))
            }
        }, year, month, day)

        if (options != null) {
            setDateLimit(calendar, pickerDialog)
        }
        // The negative button becomes Clear: it empties the field and reports null instead of
        // keeping the earlier date.
        pickerDialog.setButton(DialogInterface.BUTTON_NEGATIVE, context.getString(R.string.dialog_button_clear), object : DialogInterface.OnClickListener {
            override fun onClick(dialog: DialogInterface, which: Int) {
                if (which == DialogInterface.BUTTON_NEGATIVE) {
                    dateTextInput.setText("")
                    dialogCallback?.setFieldValue(null)
                    dialog.dismiss()
                }
            }
        })
        return pickerDialog

    }

    private fun setDateLimit(calendar: Calendar, pickerDialog: DatePickerDialog) {
        val datePicker = pickerDialog.datePicker
        val todayUTC = Calendar.getInstance(TimeZone.getTimeZone("UTC"))
        // createDateDialog calls this only after its own null check; the throw lets options
        // smart-cast to non-null below.
        if (options == null) {
            throw NullPointerException()
        }
        if (!options.isShowFutureDate) {
            // This resets the calendar's time of day to midnight, and the upper limit becomes the
            // current UTC instant, so days after today cannot be picked.
            calendar.set(Calendar.HOUR_OF_DAY, todayUTC.getMinimum(Calendar.HOUR_OF_DAY))
            calendar.set(Calendar.MINUTE, todayUTC.getMinimum(Calendar.MINUTE))
            calendar.set(Calendar.SECOND, todayUTC.getMinimum(Calendar.SECOND))
            calendar.set(Calendar.MILLISECOND, todayUTC.getMinimum(Calendar.MILLISECOND))
            datePicker.maxDate = todayUTC.getTimeInMillis()
        }
        if (!options.isShowPastDate) {
            // This copies the current UTC time of day into the calendar, then puts the lower limit
            // one second before the current instant, so earlier days cannot be picked.
            calendar.set(Calendar.HOUR_OF_DAY, todayUTC.get(Calendar.HOUR_OF_DAY))
            calendar.set(Calendar.MINUTE, todayUTC.get(Calendar.MINUTE))
            calendar.set(Calendar.SECOND, todayUTC.get(Calendar.SECOND))
            calendar.set(Calendar.MILLISECOND, todayUTC.get(Calendar.MILLISECOND))
            datePicker.minDate = todayUTC.getTimeInMillis() - DateUtils.SECOND_IN_MILLIS
        }
    }
}

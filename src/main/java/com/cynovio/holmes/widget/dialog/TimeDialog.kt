/*
 * Opens a time picker when the bound field is tapped. The choice is stored both as formatted text
 * in the field and, through the optional callback, as seconds since midnight. Times travel as UTC
 * calendars set to the epoch, so hour and minute map straight to an offset in milliseconds with no
 * local time-zone shift. bindListeners must run first: it wires the tap and rewrites a bare
 * seconds count already in the field into the display format. Whether the 24-hour format is used
 * comes from the options given to the constructor.
 */
package com.cynovio.holmes.widget.dialog

import android.app.TimePickerDialog
import android.content.Context
import android.content.DialogInterface
import android.text.TextUtils
import android.view.View
import android.widget.EditText
import android.widget.TimePicker

import com.cynovio.holmes.R
import com.cynovio.holmes.util.DateTimeUtil
import com.cynovio.holmes.widget.DateTimePickerOptions

import java.util.Calendar
import java.util.TimeZone

class TimeDialog(private val context: Context, private val time: EditText, options: DateTimePickerOptions) {

    /**
     * Property initializers and init blocks run in declaration order, so init always replaces this
     * default with the constructor's options.
     */
    private var timePickerOptions: DateTimePickerOptions? = DateTimePickerOptions().setMilitaryTime_2(true)
    private var dialogCallback: DialogCallback<Long>? = null

    /**
     * time!! throws NullPointerException when no field is given, and the callback is set only
     * after the primary constructor and init have run.
     */
    constructor( context: Context,  time: EditText?,  options: DateTimePickerOptions,dialogCallback : DialogCallback<Long>):this(context,time!!,options) {
        this.dialogCallback = dialogCallback
    }

    init {
        this.timePickerOptions = options
    }

    private fun isTimeNotFormatted(): Boolean {
        // Any text without a colon counts as unformatted, including an empty field.
        return !time.text.toString().contains(":")
    }

    fun bindListeners(){
        time.setOnClickListener( object : View.OnClickListener {
            override fun onClick(view: View) {
                showTimePicker()
            }
        })
        // a plain number in the field is a count of seconds
        if (isTimeNotFormatted() && !TextUtils.isEmpty(time.getText().toString())) {
            // Text that is not a whole number makes toLong throw NumberFormatException.
            time.setText(DateTimeUtil.toTimeFormatFromSeconds(time.text.toString().toLong(), timePickerOptions!!.isMilitaryTime));
        }
    }

    private fun showTimePicker() {
        val picker = createTimePickerDialog();
        picker.show();
    }

    /**
     * Creates a [TimePickerDialog] preset to the time in the input field.
     *
     * @return [TimePickerDialog]
     */
    private fun createTimePickerDialog(): TimePickerDialog {
        val cal = Calendar.getInstance()

        // With UTC at epoch zero, the hour and minute read later equal the stored offset from
        // midnight; for example, 34,200,000 ms reads back as 9:30.
        cal.timeZone = TimeZone.getTimeZone("UTC")
        cal.timeInMillis = 0

        val time = this.time.text.toString()
        if (!TextUtils.isEmpty(time)) {
            cal.timeInMillis = DateTimeUtil.toTimeInMilliseconds(time, timePickerOptions!!.isMilitaryTime)
        }
        return createTimePickerDialog(cal)
    }

    /**
     * This method to create time picker dialog
     *
     * @param calendar      [Calendar] instance
     * @return [TimePickerDialog]
     */
    private fun createTimePickerDialog(calendar: Calendar): TimePickerDialog {
        val currentHourOfDay = calendar.get(Calendar.HOUR_OF_DAY)
        val currentMinute = calendar.get(Calendar.MINUTE)

        val timePickerDialog: TimePickerDialog
        timePickerDialog = TimePickerDialog(context, object : TimePickerDialog.OnTimeSetListener {
            override fun onTimeSet(view: TimePicker, hourOfDay: Int, minute: Int) {
                val tempCal = Calendar.getInstance()
                tempCal.timeZone = TimeZone.getTimeZone("UTC")
                tempCal.timeInMillis = 0
                // Rebuilding the time from epoch zero in UTC gives milliseconds since midnight,
                // such as 34,200,000 for 9:30, which is then divided into seconds.
                tempCal.set(Calendar.HOUR_OF_DAY, hourOfDay)
                tempCal.set(Calendar.MINUTE, minute)

                val totalSeconds = tempCal.timeInMillis / DateTimeUtil.SECOND_IN_MILLIS;
                val time = DateTimeUtil.toTimeFormatFromSeconds(totalSeconds, timePickerOptions!!.isMilitaryTime)

                this@TimeDialog.time.setText(time)
                dialogCallback?.setFieldValue(totalSeconds)
            }
        }, currentHourOfDay, currentMinute, timePickerOptions!!.isMilitaryTime)
        timePickerDialog.setButton(DialogInterface.BUTTON_NEGATIVE, context.getString(R.string.dialog_button_clear), object : DialogInterface.OnClickListener {
            override fun onClick(dialog: DialogInterface, which: Int) {
                if (which == DialogInterface.BUTTON_NEGATIVE) {
                    // Here time is the EditText field, because the local String named time exists
                    // only inside onTimeSet.
                    time.setText("")
                    dialog.dismiss()
                }
            }
        })

        // An empty field opens the picker at the device's current local time; otherwise the
        // preset from the field is kept.
        val instance = if (TextUtils.isEmpty(time.text.toString())) Calendar.getInstance() else calendar

        // This overrides the hour and minute passed to the constructor, so the value chosen above
        // is what the dialog shows.
        timePickerDialog.updateTime(instance.get(Calendar.HOUR_OF_DAY),
                instance.get(Calendar.MINUTE))

        return timePickerDialog
    }
}

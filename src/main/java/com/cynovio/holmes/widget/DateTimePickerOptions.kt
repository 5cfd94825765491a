/*
 * Carries the display flags for a date/time picker, each starting as true; every setX method
 * assigns one flag and returns this same instance so calls can be chained. isShowPastTime is a
 * read-only val, so it always stays true.
 */
package com.cynovio.holmes.widget

class DateTimePickerOptions {

    var isShowFutureDate = true
        private set
    var isShowPastDate = true
        private set
    val isShowPastTime = true
    var isMilitaryTime = true
        set(`is`) {field = `is`}
    var isDateOnly = true
        private set

    fun setShowFutureDate(`is`: Boolean): DateTimePickerOptions {
        this.isShowFutureDate = `is`
        return this
    }

    fun setShowPastDate(`is`: Boolean): DateTimePickerOptions {
        this.isShowPastDate = `is`
        return this
    }

    fun setMilitaryTime_2(`is`: Boolean): DateTimePickerOptions {
        this.isMilitaryTime = `is`
        return this
    }

    fun setDateOnly(`is`: Boolean): DateTimePickerOptions {
        this.isDateOnly = `is`
        return this
    }

}

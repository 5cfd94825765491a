/*
 * Defines millisecond unit constants and formats a millisecond duration as its two largest units,
 * falling back to plain milliseconds.
 */
@file:JvmName("NumberUtilKt")

package com.cynovio.holmes.commons.util

const val SECOND_IN_MILLIS = 1000L

const val MINUTE_IN_MILLIS = 60 * SECOND_IN_MILLIS

const val HOUR_IN_MILLIS = 60 * MINUTE_IN_MILLIS

fun Long.sinceFormatted(): String {
    val ms = (this % SECOND_IN_MILLIS).toInt()
    val seconds = ((this / SECOND_IN_MILLIS) % 60).toInt()
    val minutes = ((this / MINUTE_IN_MILLIS) % 60).toInt()
    val hours = (this / HOUR_IN_MILLIS).toInt()

    // For 3_725_000 ms, hours is 1 and minutes 2, giving "1h and 2m". Under one second the raw
    // value prints.
    return if (hours > 0) {
        "${hours}h and ${minutes}m"
    } else if (minutes > 0) {
        "${minutes}m and ${seconds}s"
    } else if (seconds > 0) {
        "${seconds}s and ${ms}ms"
    } else {
        "${this}ms"
    }
}

/**
 * Null gives 0, while a non-integer string throws from toInt.
 */
fun String?.orZero() = this?.toInt() ?: 0

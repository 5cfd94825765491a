/*
 * Stores a nullable Date in a Parcel as epoch milliseconds, writing -1 for null.
 */
package com.cynovio.holmes.commons.extensions.parcel

import android.os.Parcel
import java.util.Date

fun Parcel.writeDate(date: Date?) = writeLong(date?.time ?: -1)

fun Parcel.readDate(): Date? {
    val date = readLong()
    return if (date != -1L) {
        Date(date)
    } else null
}

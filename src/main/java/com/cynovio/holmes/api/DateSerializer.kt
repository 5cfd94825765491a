/*
 * Gson serializer that writes each Date as an ISO-8601 style string with milliseconds and a
 * colon-separated UTC offset, in the device's default time zone; a null Date yields null.
 * toISOString picks the formatting branch by API level, and on older releases getDateWithOffset
 * builds the offset by hand.
 */
package com.cynovio.holmes.api

import android.os.Build
import com.google.gson.JsonElement
import com.google.gson.JsonPrimitive
import com.google.gson.JsonSerializationContext
import com.google.gson.JsonSerializer
import java.lang.reflect.Type
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

class DateSerializer : JsonSerializer<Date> {

    override fun serialize(
        src: Date?,
        typeOfSrc: Type,
        context: JsonSerializationContext
    ): JsonElement? {
        return if (src != null) {
            JsonPrimitive(toISOString(src))
        } else {
            null
        }
    }

    private fun toISOString(date: Date): String {
        val dateString: String

        // Below API 18 the colon-separated 'ZZZZZ' offset pattern is unavailable, so the offset is
        // appended by hand. Neither branch puts a space before the offset.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
            val dateFormat = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS", Locale.getDefault())
            dateFormat.timeZone = TimeZone.getDefault()
            dateString = dateFormat.format(date)
            return getDateWithOffset(date, dateString)
        } else {
            val dateFormat = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZZZZZ", Locale.getDefault())
            dateFormat.timeZone = TimeZone.getDefault()
            dateString = dateFormat.format(date)
            return dateString
        }
    }

    private fun getDateWithOffset(date: Date, strDate: String): String {
        // Pattern Z gives the offset without a colon, such as +0530 or -0800.
        val offsetFormat = SimpleDateFormat("Z", Locale.getDefault())
        val offset = offsetFormat.format(date)

        // The regex splits the last four digits into hours and minutes, so +0530 becomes +05:30,
        // matching what the newer branch produces.
        return strDate + offset.replace("(\\d\\d)(\\d\\d)$".toRegex(), "\$1:\$2")
    }
}

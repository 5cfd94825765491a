package com.cynovio.holmes.util

import android.text.TextUtils
import java.text.DateFormat
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.concurrent.TimeUnit

/**
 * Date and time conversions between the formats the app meets:
 * - web format: what form fields store and the server exchanges, "yyyy-MM-dd" for dates, and
 *   date and time joined by [DATE_TIME_TOKEN_SEPARATOR] for date-times;
 * - web UI format: how dates are shown to the user, "MMM dd, yyyy";
 * - mobile format: date-times the device writes into tasks, "yyyy-MM-dd HH:mm:ss".
 * Times of day in form fields are seconds since midnight, shown as 24-hour or 12-hour text.
 */
object DateTimeUtil {

    const val DATE_TIME_TOKEN_SEPARATOR = "T"

    /** Date part that the web sends for a date never set. */
    const val DEFAULT_DATE_VALUE = "0001-01-01"

    /** Time part that the web sends for a time never set. */
    const val DEFAULT_TIME_VALUE = "00:00:00"

    const val SECOND_IN_MILLIS = 1000L

    private const val WEB_DATE_PATTERN = "yyyy-MM-dd"
    private const val WEB_DATE_TIME_PATTERN = "yyyy-MM-dd'T'HH:mm:ss"
    private const val WEB_UI_DATE_PATTERN = "MMM dd, yyyy"
    private const val TIME_24H_PATTERN = "HH:mm"
    private const val TIME_12H_PATTERN = "hh:mm a"

    /** Date-times written by the device (creation, modification, submission). */
    @JvmField
    val MOBILE_DATE_FORMAT: DateFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US)

    /** Compact stamp used to make locally created task numbers unique. */
    @JvmField
    val MOBILE_DATE_IDENTIFIER: DateFormat = SimpleDateFormat("yyyyMMddHHmmss", Locale.US)

    /** The text form ORMLite gives a java.util.Date column, so stored dates compare as text. */
    @JvmField
    val MOBILE_DATE_TIME_FORMAT: DateFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSSSSS", Locale.US)

    @JvmField
    val MOBILE_DUE_DATE_FORMATTER: DateFormat = SimpleDateFormat("EEE, MMM dd, yyyy", Locale.getDefault())

    @JvmField
    val MOBILE_UI_TIME_FORMATTER: DateFormat = SimpleDateFormat("HH:mm:ss", Locale.getDefault())

    @JvmField
    val WEB_UI_DATE_FORMATTER: DateFormat = SimpleDateFormat(WEB_UI_DATE_PATTERN, Locale.getDefault())

    @JvmField
    val TIME_FORMAT_UTC_24H: DateFormat = SimpleDateFormat(TIME_24H_PATTERN, Locale.getDefault())

    @JvmField
    val DAY_OF_MONTH_FORMAT: DateFormat = SimpleDateFormat("EEE dd", Locale.getDefault())

    @JvmField
    val MONTH_AND_DAY_FORMAT: DateFormat = SimpleDateFormat("MMM dd", Locale.getDefault())

    private val WEB_UI_DATE_TIME_FORMATTER: DateFormat = SimpleDateFormat("MMM dd, yyyy HH:mm:ss", Locale.getDefault())

    /** Date-time patterns tried, fullest first, when reading a date-time of unknown origin. */
    private val DATE_TIME_PATTERNS = arrayOf(
            "yyyy-MM-dd'T'HH:mm:ss.SSSXXX",
            "yyyy-MM-dd'T'HH:mm:ss.SSS XXX",
            "yyyy-MM-dd'T'HH:mm:ssXXX",
            "yyyy-MM-dd'T'HH:mm:ss.SSS",
            "yyyy-MM-dd'T'HH:mm:ss",
            "yyyy-MM-dd'T'HH:mm",
            "yyyy-MM-dd HH:mm:ss.SSS",
            "yyyy-MM-dd HH:mm:ss",
            "MMM dd, yyyy HH:mm:ss")

    /** Date patterns tried when reading a date of unknown origin; trailing text is ignored. */
    private val DATE_PATTERNS = arrayOf(WEB_DATE_PATTERN, WEB_UI_DATE_PATTERN, "MM/dd/yyyy")

    /**
     * The current moment in web date-time format, read back as a Date (milliseconds dropped).
     */
    @get:JvmName("dateAndConvertToWebformatToDate")
    val dateAndConvertToWebformatToDate: Date
        get() = getDateAndConvertToWebformatToDate()

    fun getDateAndConvertToWebformatToDate(): Date {
        val format = SimpleDateFormat(WEB_DATE_TIME_PATTERN, Locale.US)
        val now = Date()
        return try {
            format.parse(format.format(now)) ?: now
        } catch (e: ParseException) {
            now
        }
    }

    /**
     * ISO 8601 in UTC, e.g. "2024-05-01T10:20:30.000Z".
     */
    fun convertDateToStringUTCFormat(date: Date): String {
        val format = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US)
        format.timeZone = TimeZone.getTimeZone("UTC")
        return format.format(date)
    }

    /**
     * Reads a date in web, web UI or ISO form, keeping its time of day when it has one (a plain
     * date is read as its midnight). Returns null for empty or unparseable text.
     */
    fun parseDate(date: String?): Date? {
        if (date == null || TextUtils.isEmpty(date.trim())) {
            return null
        }
        val text = date.trim()
        return parse(text, DATE_TIME_PATTERNS, true)
                ?: parse(text, DATE_TIME_PATTERNS)
                ?: parse(text, DATE_PATTERNS)
    }

    /**
     * Reads a date-time in ISO, mobile or web UI form; a plain date is read as its midnight.
     * Returns null for empty or unparseable text.
     */
    fun parseDateTime(dateTime: String?): Date? = parseDate(dateTime)

    /**
     * Reads a push-message time stamp: epoch milliseconds or a date-time text.
     */
    fun parseTimeStamp(timestamp: String?): Date? {
        if (timestamp == null || TextUtils.isEmpty(timestamp.trim())) {
            return null
        }
        val millis = timestamp.trim().toLongOrNull()
        return if (millis != null) Date(millis) else parseDateTime(timestamp)
    }

    fun toMobileDateFormat(date: Date): String = MOBILE_DATE_FORMAT.format(date)

    /**
     * Web UI text (as shown in date fields) to web format. Empty text gives ""; text that is not
     * a web UI date is returned unchanged.
     */
    fun toWebDateFormat(uiDate: String?): String {
        if (uiDate == null || TextUtils.isEmpty(uiDate.trim())) {
            return ""
        }
        val date = parse(uiDate.trim(), arrayOf(WEB_UI_DATE_PATTERN), true) ?: return uiDate
        return toWebDateFormat(date)
    }

    fun toWebDateFormat(date: Date): String = SimpleDateFormat(WEB_DATE_PATTERN, Locale.US).format(date)

    fun toWebUiDateFormat(date: Date?): String? = date?.let { WEB_UI_DATE_FORMATTER.format(it) }

    fun toWebUiDateFormat(calendar: Calendar): String = WEB_UI_DATE_FORMATTER.format(calendar.time)

    /**
     * Web (or ISO) date or date-time text to web UI date text. Text that cannot be read is
     * returned unchanged.
     */
    fun toWebUiDateFormat(webDate: String): String {
        val date = parseDate(webDate) ?: return webDate
        return WEB_UI_DATE_FORMATTER.format(date)
    }

    fun toWebUiDateTimeFormat(date: Date): String = WEB_UI_DATE_TIME_FORMATTER.format(date)

    fun isUnsetDate(value: String?): Boolean {
        return value == null || TextUtils.isEmpty(value.trim()) || value.trim().startsWith(DEFAULT_DATE_VALUE)
    }

    fun isUnsetTime(value: String?): Boolean {
        return value == null || TextUtils.isEmpty(value.trim()) || DEFAULT_TIME_VALUE == value.trim()
    }

    /**
     * A date-time is unset when it is empty or its date part is unset (the time alone never
     * makes it set).
     */
    fun isUnsetDateTime(value: String?): Boolean {
        if (value == null || TextUtils.isEmpty(value.trim())) {
            return true
        }
        val date = value.trim().split(DATE_TIME_TOKEN_SEPARATOR)[0]
        return isUnsetDate(date)
    }

    /**
     * Seconds since midnight as "HH:mm" (military) or "hh:mm AM/PM". Null gives "".
     */
    fun toTimeFormatFromSeconds(seconds: Long?, isMilitaryTime: Boolean): String {
        if (seconds == null) {
            return ""
        }
        val format = SimpleDateFormat(if (isMilitaryTime) TIME_24H_PATTERN else TIME_12H_PATTERN, Locale.US)
        format.timeZone = TimeZone.getTimeZone("UTC")
        return format.format(Date(seconds * SECOND_IN_MILLIS))
    }

    /**
     * The reverse of [toTimeFormatFromSeconds]: milliseconds since midnight. Text without a colon
     * is a count of seconds; unreadable text gives 0.
     */
    fun toTimeInMilliseconds(time: String, isMilitaryTime: Boolean): Long {
        val text = time.trim()
        if (!text.contains(":")) {
            return (text.toLongOrNull() ?: 0L) * SECOND_IN_MILLIS
        }
        val patterns = if (isMilitaryTime) arrayOf(TIME_24H_PATTERN, TIME_12H_PATTERN)
                       else arrayOf(TIME_12H_PATTERN, TIME_24H_PATTERN)
        for (pattern in patterns) {
            val format = SimpleDateFormat(pattern, Locale.US)
            format.timeZone = TimeZone.getTimeZone("UTC")
            format.isLenient = false
            try {
                val date = format.parse(text)
                if (date != null) {
                    return date.time
                }
            } catch (e: ParseException) {
                // try the other form
            }
        }
        return 0L
    }

    /**
     * Chat time stamp: the time alone for today's messages, day and time within a week, else the
     * date and time.
     */
    fun getMessageTimeStamp(ageInMillis: Long, timestamp: Date): String {
        val pattern = when {
            ageInMillis < TimeUnit.DAYS.toMillis(1) && isToday(timestamp) -> TIME_24H_PATTERN
            ageInMillis < TimeUnit.DAYS.toMillis(7) -> "EEE $TIME_24H_PATTERN"
            else -> "MMM dd, yyyy $TIME_24H_PATTERN"
        }
        return SimpleDateFormat(pattern, Locale.getDefault()).format(timestamp)
    }

    private fun isToday(date: Date): Boolean {
        val now = Calendar.getInstance()
        val then = Calendar.getInstance()
        then.time = date
        return now.get(Calendar.YEAR) == then.get(Calendar.YEAR)
                && now.get(Calendar.DAY_OF_YEAR) == then.get(Calendar.DAY_OF_YEAR)
    }

    private fun parse(text: String, patterns: Array<String>, strictEnd: Boolean = false): Date? {
        for (pattern in patterns) {
            val format = SimpleDateFormat(pattern, if (pattern.contains("MMM")) Locale.getDefault() else Locale.US)
            format.isLenient = false
            val position = java.text.ParsePosition(0)
            val date = format.parse(text, position)
            if (date != null && (!strictEnd || position.index == text.length)) {
                return date
            }
        }
        return null
    }
}

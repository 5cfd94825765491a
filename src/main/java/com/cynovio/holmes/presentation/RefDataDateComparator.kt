/*
 * Compares reference data values as dates in month abbreviation, day, year form, with month names
 * read in the default locale.
 */
package com.cynovio.holmes.presentation

import com.cynovio.holmes.model.repo.refdata.RefDataValue

import java.text.DateFormat
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Comparator
import java.util.Date

/**
 * Sort refDataItems by date.
 *
 * An empty value sorts earlier than any other date.
 */
class RefDataDateComparator : Comparator<RefDataValue> {
    /**
     * This is internal var, so code in the same module can swap in another format.
     */
    internal var dateFormat: DateFormat = SimpleDateFormat("MMM dd, yyyy")

    override fun compare(r1: RefDataValue, r2: RefDataValue): Int {
        return parseDate(r1.value).compareTo(parseDate(r2.value))
    }

    private fun parseDate(value: String?): Date {
        return try {
            when {
                // A null value throws NullPointerException.
                value == null -> throw NullPointerException()
                // Empty values map to the earliest representable millisecond.
                value.isEmpty() -> Date(java.lang.Long.MIN_VALUE)
                else -> dateFormat.parse(value)
            }
        } catch (e: ParseException) {
            // Unparseable text surfaces as IllegalArgumentException wrapping the parse error.
            throw IllegalArgumentException(e)
        }

    }
}

/*
 * Compares reference data values as lowercased text, so "apple" sorts before "Banana" regardless
 * of case.
 */
package com.cynovio.holmes.presentation

import com.cynovio.holmes.model.repo.refdata.RefDataValue

import java.util.Comparator

class RefDataTextComparator : Comparator<RefDataValue> {

    override fun compare(r1: RefDataValue, r2: RefDataValue): Int {
        return parseText(r1.value).compareTo(parseText(r2.value))
    }

    private fun parseText(value: String?): String {
        return when {
            // A null value throws NullPointerException instead of being sorted.
            value == null -> throw NullPointerException()
            value.isEmpty() -> ""
            else -> value.toLowerCase()
        }
    }
}

/*
 * Compares reference data values as integers, so "9" sorts before "10", unlike a plain text order.
 */
package com.cynovio.holmes.presentation

import com.cynovio.holmes.model.repo.refdata.RefDataValue

import java.util.Comparator

class RefDataNumericComparator : Comparator<RefDataValue> {

    override fun compare(r1: RefDataValue, r2: RefDataValue): Int {
        return parseInt(r1.value).compareTo(parseInt(r2.value))
    }

    private fun parseInt(value: String?): Int {
        // A null value counts as 0, while non-numeric text throws NumberFormatException.
        return value?.toInt() ?: 0
    }
}

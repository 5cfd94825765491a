/*
 * Tests numeric strings: isNumber by attempting a BigDecimal parse, and checkIfZero by parsing as
 * Double when a dot is present, else as Int.
 */
package com.cynovio.holmes.commons.util

import java.math.BigDecimal

object NumberUtil {

    fun isNumber(value: String): Boolean = try {
        BigDecimal(value)
        true
    } catch (exception: NumberFormatException) {
        false
    }

    fun checkIfZero(value: String) = when {
        value.contains('.') -> value.toDouble() == 0.0
        else -> value.toInt() == 0
    }

}

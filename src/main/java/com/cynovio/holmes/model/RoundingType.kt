/*
 * Maps stored integer rounding codes to Java RoundingMode values.
 */
package com.cynovio.holmes.model

import java.math.RoundingMode

enum class RoundingType private constructor(value: Int) {

    NORMAL(0),

    UP(1),

    DOWN(2);

    var intValue: Int = value
        internal set

    companion object {

        /**
         * Code 0 gives HALF_UP and 1 gives UP; any other code, such as 7, falls back to DOWN.
         */
        fun getMode(rounding: Int): RoundingMode {
            return if (RoundingType.NORMAL.intValue == rounding) {
                RoundingMode.HALF_UP
            } else if (RoundingType.UP.intValue == rounding) {
                RoundingMode.UP
            } else {
                RoundingMode.DOWN
            }
        }
    }
}

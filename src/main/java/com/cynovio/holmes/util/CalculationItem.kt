package com.cynovio.holmes.util

import java.math.RoundingMode

/**
 * A calculation item is a representation of a single data calculation: the formula, the number
 * of digits after the decimal separator and the rounding mode used for them.
 */
class CalculationItem private constructor(builder: CalculationItem.Builder) {
    var formula: String = builder.formula
    /** Number of digits after the decimal separator */
    var decimalPlaces: Int = builder.decimalPlaces
    /** Rounding mode when dealing with number of digits after the decimal separator */
    var roundingMode: RoundingMode = builder.roundingMode

    /**
     * formula and roundingMode are lateinit, so build() throws
     * UninitializedPropertyAccessException if either was never set. decimalPlaces defaults to 0.
     */
    class Builder {
        lateinit var formula: String
        var decimalPlaces: Int = 0
        lateinit var roundingMode: RoundingMode

        fun formula(formula: String) = apply { this.formula = formula }

        fun decimalPlaces(decimalPlaces: Int) = apply { this.decimalPlaces = decimalPlaces }

        fun roundingMode(roundingMode: RoundingMode) = apply { this.roundingMode = roundingMode }

        fun build() = CalculationItem(this)
    }
}

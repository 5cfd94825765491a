package com.cynovio.holmes.util

import android.content.Context
import android.text.TextUtils

import com.cynovio.holmes.R
import com.cynovio.holmes.commons.logs.Logger

import java.math.BigDecimal

import net.java.dev.eval.Expression

object CalculationUtil {
    private val TAG = CalculationUtil::class.java.simpleName
    /** Max value to be stored as a result of a calculation */
    private val VALUE_MAX_AS_STRING = "999999999999999.999999999999999"
    /**
     * ROUND_UNNECESSARY keeps all 15 fractional digits exactly. It would throw ArithmeticException
     * if the literal had more than 15 non-zero ones.
     */
    private val VALUE_MAX_RESULT = BigDecimal(VALUE_MAX_AS_STRING).setScale(15,
            BigDecimal.ROUND_UNNECESSARY)

    /**
     * A wrapper for the [Expression.eval] method call which returns a [String] that contains
     * the result of the calculation. Errors are caught and mapped to various error messages. If
     * the number to be returned is larger than the maximum result value then an error message is
     * returned.
     *
     * See [Expression] for further details
     */
    fun performCalculation(context: Context,
                           calculationItem: CalculationItem,
                           variables: Map<String, BigDecimal>): String {
        try {
            val evalResult = Expression(calculationItem.formula).eval(variables)
            // An UNNECESSARY rounding mode throws ArithmeticException when digits would be lost.
            // Example: 2.345 at 2 places with HALF_UP gives 2.35. abs() below rejects large
            // negatives as well.
            val formattedResult = evalResult.setScale(calculationItem.decimalPlaces,
                    calculationItem.roundingMode)
            // Check if the number we are trying to display is larger than the maximum value
            // (15 + 15 digits)
            return if (formattedResult.abs() > VALUE_MAX_RESULT) {
                Logger.w(TAG, "Number too large to be displayed")
                context.getString(R.string.error_calculation_number_too_large)
            } else {
                formattedResult.toPlainString()
            }
        } catch (e: Exception) {
            val errorMessage = context.getString(R.string.error_calculation_invalid)
            // Arithmetic failures, such as division by zero, and missing variables return the
            // message without logging. Only other errors are logged.
            if (e is ArithmeticException) {
                return errorMessage
            } else if (e.message?.contains("no value for variable") == true) {
                // This happens when not all variable values are available
                return errorMessage
            }
            Logger.w(TAG, "Error performing calculation: " + e.localizedMessage)
            return errorMessage
        }
    }

    /**
     * Converts a string into a decimal with 15 digits for the fractional part
     */
    fun convertStringToDecimal(value: String) : BigDecimal {
        val number: BigDecimal
        if (TextUtils.isEmpty(value)) {
            number = BigDecimal(0)
        } else {
            // More than 15 non-zero fractional digits makes ROUND_UNNECESSARY throw
            // ArithmeticException. Non-numeric text throws NumberFormatException. Neither is
            // caught, and empty input yields 0 at scale 0.
            number = BigDecimal(value).setScale(15, BigDecimal.ROUND_UNNECESSARY)
        }
        return number
    }
}

/*
 * Keeps the latest text value of each form field, keyed by FormFieldDomain.PREFIX plus the
 * template field id. It turns those values into BigDecimal variables for calculations. Both
 * methods lock on the backing map, so writes and reads from different threads don't interleave.
 */
package com.cynovio.holmes.model

import android.text.TextUtils
import com.cynovio.holmes.commons.util.NumberUtil
import com.cynovio.holmes.domain.model.FormFieldDomain
import com.cynovio.holmes.util.CalculationUtil
import java.math.BigDecimal
import java.util.HashMap

class FormFieldReference {
    private val fieldIdValueMap: MutableMap<String, String?> = HashMap()
    fun getVariables(): Map<String, BigDecimal> {
        val variables: MutableMap<String, BigDecimal> = HashMap()
        synchronized(fieldIdValueMap) {
            for (key in fieldIdValueMap.keys) {
                // Null or empty values count as 0, so a blank field still adds a zero variable,
                // while text that NumberUtil rejects is left out of the result.
                val `val`: String? = if (TextUtils.isEmpty(fieldIdValueMap[key])) {
                    "0"
                } else {
                    fieldIdValueMap[key]
                }
                if (`val` != null && NumberUtil.isNumber(`val`)) {
                    variables[key] = CalculationUtil.convertStringToDecimal(`val`)
                }
            }
        }
        return variables
    }

    fun updateFieldValue(templateFieldId: String, value: String?) {
        synchronized(fieldIdValueMap) {
            // A null value is stored as is and later read as 0 by getVariables.
            val key = FormFieldDomain.PREFIX + templateFieldId
            fieldIdValueMap[key] = value
        }
    }
}

/*
 * Checks field values against email and contact-number formats. The first isValid returns a
 * ValidationError, testing the format first and then the metadata length bounds. The second
 * returns a Boolean under stricter rules.
 */
package com.cynovio.holmes.validator

import com.cynovio.holmes.model.FieldType
import com.cynovio.holmes.model.Metadata
import org.apache.commons.lang3.StringUtils
import java.util.regex.Pattern

object FieldFormatValidator {
    private const val EMAIL_PATTERN_TEMPLATE = "^[_A-Za-z0-9-+\\+]+(\\.[_A-Za-z0-9-+]+)*@[A-Za-z0-9-]+(\\.[A-Za-z0-9]+)*(\\.[A-Za-z]{2,})$"
    private const val PHONE_NUMBER_TEMPLATE = "^\\+?[0-9]{10,13}$"
    private val EMAIL_PATTERN = Pattern.compile(EMAIL_PATTERN_TEMPLATE)
    private val PHONE_NUMBER_PATTERN = Pattern.compile(PHONE_NUMBER_TEMPLATE)

    fun isValid(fieldType: Int, value: String?, isRequired: Boolean?, metadata: Metadata?=null): ValidationError? {
        val maxLength = metadata?.maxLength ?: Int.MAX_VALUE
        val minLength = metadata?.minLength ?: 0
        // Plus signs are not counted for contact numbers, so "+123456789012" counts 12 characters;
        // a null value counts 0 and fails any positive minLength.
        val actualLengthValue = if(fieldType== FieldType.CONTACTNO.intValue) value?.replace("+", "")?.length ?: 0 else value?.length ?: 0
        val pattern = when (fieldType) {
            FieldType.CONTACTNO.intValue -> contactNoPattern
            FieldType.EMAIL.intValue -> EMAIL_PATTERN
            else -> null
        }
        // Length is checked only when no pattern applies or the format passes.
        if (pattern != null && !matchPattern(pattern, value, isRequired)) {
            return  ValidationError.Format
        } else if (actualLengthValue !in minLength..maxLength) {
            return  ValidationError.Length
        }
        return null
    }

    fun isValid(fieldType: Int, value: String?): Boolean {
        return if (fieldType == FieldType.CONTACTNO.intValue) {
            // This two-argument call resolves to the overload without a default parameter, which
            // rejects blank input. A match needs an optional plus and 10 to 13 digits.
            matchPattern(PHONE_NUMBER_PATTERN, value)
        } else if (fieldType == FieldType.EMAIL.intValue) {
            matchPattern(EMAIL_PATTERN, value)
        } else {
            true
        }
    }


    /**
     * A null source passes. Otherwise isRequired must be non-null, and when it is false a blank
     * value is also accepted.
     */
    private fun matchPattern(pattern: Pattern, source: String?, isRequired: Boolean?=null): Boolean {
        if (source == null) {
            return true
        }
        val m = pattern.matcher(source)
        if (isRequired!!) {
            return m.matches()
        }
        return m.matches() || StringUtils.isBlank(source)
    }

    private fun matchPattern(pattern: Pattern, source: String?): Boolean {
        return StringUtils.isNotBlank(source) && pattern.matcher(source).matches()
    }

    private val contactNoPattern = Pattern.compile("\\+?[0-9]*")
}

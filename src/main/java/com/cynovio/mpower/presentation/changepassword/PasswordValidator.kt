/*
 * Checks a password against the length and character-class minimums in an AuthSetup policy. Each
 * character-class check asks the inner ComplexityBuilder for a regex built from a resource
 * template. The builder returns an empty pattern when the policy minimum is zero or less, and the
 * check then passes. Methods are independent, so callers combine the results themselves.
 */
package com.cynovio.mpower.presentation.changepassword

import android.content.Context
import android.text.TextUtils
import com.cynovio.holmes.model.view.AuthSetup
import com.cynovio.mpower.R
import java.text.MessageFormat

class PasswordValidator(
        private val context: Context,
        private val passwordPolicy: AuthSetup) {

    /**
     * Created with the validator, so the template resource is read once, during construction.
     */
    protected var complexityBuilder: ComplexityBuilder = ComplexityBuilder()

    /**
     * For two Strings, contentEquals gives the same result as ==.
     */
    fun matchPasswords(password: String, confirmPassword: String): Boolean {
        return password.contentEquals(confirmPassword)
    }

    fun isMinimumCharSatisfied(password: String): Boolean {
        return password.length >= passwordPolicy.passwordMinimumLength
    }

    fun isMaximumCharSatisfied(password: String): Boolean {
        return password.length <= passwordPolicy.passwordMaximumLength
    }

    fun isMinimumUpperCaseSatisfied(password: String): Boolean {
        if (!TextUtils.isEmpty(password)) {
            val upperCasePattern = complexityBuilder.buildUpperCaseCharPattern(passwordPolicy.passwordMinimumUpperCase)
            // Regex.matches must match the whole password, not a substring, so the template must
            // cover the full input. An empty pattern means the policy sets no minimum, so any
            // non-empty password passes.
            return upperCasePattern.isEmpty() || Regex(upperCasePattern).matches(password)
        }
        // An empty password fails even when the policy asks for no uppercase letters.
        return false
    }

    fun isMinimumLowerCaseSatisfied(password: String): Boolean {
        if (!TextUtils.isEmpty(password)) {
            val regexLowerCase = complexityBuilder.buildLowerCaseCharPattern(passwordPolicy.passwordMinimumLowerCase)
            return regexLowerCase.isEmpty() || Regex(regexLowerCase).matches(password)
        }
        return false
    }

    fun isMinimumNumericSatisfied(password: String): Boolean {
        if (!TextUtils.isEmpty(password)) {
            val numericCharPattern = complexityBuilder.buildNumericCharPattern(passwordPolicy.passwordMinimumNumericCharacters)
            return numericCharPattern.isEmpty() || Regex(numericCharPattern).matches(password)
        }
        return false
    }

    fun isMinimumSpecialCharSatisfied(password: String): Boolean {
        if (!TextUtils.isEmpty(password)) {
            val specialCharPattern = complexityBuilder.buildSpecialCharRegExPattern(passwordPolicy.passwordMinimumSpecialCharacters)
            return specialCharPattern.isEmpty() || Regex(specialCharPattern).matches(password)
        }
        return false
    }


    /**
     * Same comparison as matchPasswords, written with ==.
     */
    fun isNewPasswordAndConfirmPasswordMatch(newPassword: String, confirmPassword: String): Boolean {
        return newPassword == confirmPassword
    }

    /**
     * Inner class, so it can read the outer validator's context to load the template.
     */
    inner class ComplexityBuilder {
        /**
         * The template receives the character class as argument 0 and the quantifier as argument 1
         * of MessageFormat.format.
         */
        private val groupPattern: String = context.resources.getString(R.string.password_regex_group)
        private val lowerCase = "[a-z]"
        private val upperCase = "[A-Z]"
        private val numericChar = "[\\d]"
        private val specialChar = "[\\W]"

        fun buildUpperCaseCharPattern(minimum: Int): String {
            var upperCaseCharPattern = ""
            if (minimum > 0) {
                // For minimum 3 the quantifier is "{3,}", built by string concatenation, so
                // MessageFormat never applies number grouping to it.
                upperCaseCharPattern = MessageFormat.format(groupPattern, upperCase, "{" + minimum + ",}")
            }
            return upperCaseCharPattern
        }

        fun buildLowerCaseCharPattern(minimum: Int): String {
            var lowerCase = ""
            if (minimum > 0) {
                lowerCase = MessageFormat.format(groupPattern, this.lowerCase, "{" + minimum + ",}")
            }
            return lowerCase
        }

        fun buildNumericCharPattern(minimum: Int): String {
            var numericChar = ""
            if (minimum > 0) {
                numericChar = MessageFormat.format(groupPattern, this.numericChar, "{" + minimum + ",}")
            }
            return numericChar
        }

        fun buildSpecialCharRegExPattern(minimum: Int): String {
            var specialCharRegEx = ""
            if (minimum > 0) {
                specialCharRegEx = MessageFormat.format(groupPattern, specialChar, "{" + minimum + ",}")
            }
            return specialCharRegEx
        }
    }

    companion object {
        private const val DEFAULT_LENGTH = 99
    }
}

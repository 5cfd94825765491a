/*
 * Keeps the password policy from an AuthSetup in the preference store named by
 * PREFS_NAME_PASSWORD_POLICY, with one int key per rule. save writes all seven values, and each
 * property reads its own value back, defaulting to 0 when nothing has been saved. The class
 * extends HolmesPreferences with the application-wide context and is reached through a lazily
 * created shared instance from getInstance.
 */
package com.cynovio.holmes.data.source.local

import com.cynovio.holmes.commons.data.source.LoadDataCallback
import com.cynovio.holmes.commons.util.HolmesPreferences
import com.cynovio.holmes.data.source.PasswordPolicyDataSource
import com.cynovio.holmes.model.view.AuthSetup
import com.cynovio.holmes.presentation.LocationAwareApplication
import org.apache.commons.lang3.NotImplementedException

/**
 * The context comes from LocationAwareApplication when the object is built, not from the caller.
 */
class PasswordPolicyLocalDataSource constructor() : HolmesPreferences(LocationAwareApplication.context), PasswordPolicyDataSource {

    /**
     * Every getter reads the store on each access, so a later save is seen without rebuilding the
     * object; a result of 0 means either unset or an explicit zero.
     */
    override val passwordMaximumLength: Int
        get() = getIntPreference(PREFS_NAME_PASSWORD_POLICY, PREFS_KEY_PASSWORD_MAX_LENGTH, 0)

    override val passwordMinimumLength: Int
        get() = getIntPreference(PREFS_NAME_PASSWORD_POLICY, PREFS_KEY_PASSWORD_MIN_LENGTH, 0)

    override val passwordMinimumLowerCase: Int
        get() = getIntPreference(PREFS_NAME_PASSWORD_POLICY, PREFS_KEY_PASSWORD_MIN_LOWERCASE, 0)

    override val passwordMinimumNumericCharacters: Int
        get() = getIntPreference(PREFS_NAME_PASSWORD_POLICY, PREFS_KEY_PASSWORD_MIN_NUMERIC, 0)

    override val passwordMinimumSpecialCharacters: Int
        get() = getIntPreference(PREFS_NAME_PASSWORD_POLICY, PREFS_KEY_PASSWORD_MIN_SPECIAL_CHAR, 0)

    override val passwordMinimumUpperCase: Int
        get() = getIntPreference(PREFS_NAME_PASSWORD_POLICY, PREFS_KEY_PASSWORD_MIN_UPPERCASE, 0)

    override val purgePasswordRetentionInDays: Int
        get() = getIntPreference(PREFS_NAME_PASSWORD_POLICY, PREFS_KEY_PASSWORD_PURGE_RETENTION, 0)

    /**
     * Keys map one to one onto the getters above, so a new rule needs a key constant, a line here
     * and a getter, or it will always read as 0.
     */
    override fun save(authSetup: AuthSetup) {

        saveIntPreference(PREFS_NAME_PASSWORD_POLICY, PREFS_KEY_PASSWORD_MAX_LENGTH, authSetup.passwordMaximumLength)
        saveIntPreference(PREFS_NAME_PASSWORD_POLICY, PREFS_KEY_PASSWORD_MIN_LENGTH, authSetup.passwordMinimumLength)
        saveIntPreference(PREFS_NAME_PASSWORD_POLICY, PREFS_KEY_PASSWORD_MIN_LOWERCASE, authSetup.passwordMinimumLowerCase)
        saveIntPreference(PREFS_NAME_PASSWORD_POLICY, PREFS_KEY_PASSWORD_MIN_NUMERIC, authSetup.passwordMinimumNumericCharacters)
        saveIntPreference(PREFS_NAME_PASSWORD_POLICY, PREFS_KEY_PASSWORD_MIN_SPECIAL_CHAR, authSetup.passwordMinimumSpecialCharacters)
        saveIntPreference(PREFS_NAME_PASSWORD_POLICY, PREFS_KEY_PASSWORD_MIN_UPPERCASE, authSetup.passwordMinimumUpperCase)
        saveIntPreference(PREFS_NAME_PASSWORD_POLICY, PREFS_KEY_PASSWORD_PURGE_RETENTION, authSetup.purgePasswordRetentionInDays)

    }

    override fun getPasswordPolicy(callback: LoadDataCallback<AuthSetup>) {
        throw NotImplementedException("Retrieving of Password Policy is not supported locally.")
    }

    companion object {

        /**
         * Created by the first getInstance call and reused after that for the life of the process.
         */
        private var instance: PasswordPolicyDataSource? = null

        /**
         * These are the stored names; renaming any of them makes values saved under the old name
         * read back as the default 0.
         */
        private val PREFS_NAME_PASSWORD_POLICY = "Password"
        private val PREFS_KEY_PASSWORD_MAX_LENGTH = "PasswordMaxLength"
        private val PREFS_KEY_PASSWORD_MIN_LENGTH = "PasswordMinLength"
        private val PREFS_KEY_PASSWORD_MIN_LOWERCASE = "PasswordMinLowercase"
        private val PREFS_KEY_PASSWORD_MIN_NUMERIC = "PasswordMinNumeric"
        private val PREFS_KEY_PASSWORD_MIN_SPECIAL_CHAR = "PasswordMinSpecialChar"
        private val PREFS_KEY_PASSWORD_MIN_UPPERCASE = "PasswordMinUppercase"
        private val PREFS_KEY_PASSWORD_PURGE_RETENTION = "PurgeRetentionDays"

        fun getInstance(): PasswordPolicyDataSource {

            if (instance == null) {
                instance = PasswordPolicyLocalDataSource()
            }

            return instance!!
        }
    }
}

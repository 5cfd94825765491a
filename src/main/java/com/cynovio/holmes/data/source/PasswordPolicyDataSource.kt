package com.cynovio.holmes.data.source

import com.cynovio.holmes.commons.data.source.LoadDataCallback
import com.cynovio.holmes.model.view.AuthSetup

/**
 * Policy limits are plain Ints read synchronously; only getPasswordPolicy is asynchronous. save
 * takes the same AuthSetup type that getPasswordPolicy delivers.
 */
interface PasswordPolicyDataSource {

    /**
     * Get the minimum length of a password
     */
    val passwordMinimumLength: Int

    /**
     * Get the maximum length of a password
     */
    val passwordMaximumLength: Int

    /**
     * Get the minimum of numeric character inside a password
     */
    val passwordMinimumNumericCharacters: Int

    /**
     * Get the minimum of lower case character inside a password
     */
    val passwordMinimumLowerCase: Int

    /**
     * Get the minimum of uppercase case character inside a password
     */
    val passwordMinimumUpperCase: Int

    /**
     * Get the minimum of special character inside a password
     */
    val passwordMinimumSpecialCharacters: Int

    /**
     * Get the minimum password retention in days
     */
    val purgePasswordRetentionInDays: Int

    /**
     * Save password
     */
    fun save(authSetup: AuthSetup)

    /**
     * Get the password policy
     */
    fun getPasswordPolicy(callback: LoadDataCallback<AuthSetup>)
}

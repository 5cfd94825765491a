package com.cynovio.holmes.data.source

import com.cynovio.holmes.commons.data.source.LoadDataCallback
import com.cynovio.holmes.model.view.AuthSetup

/**
 * All policy getters and save use the local source; only getPasswordPolicy reaches the remote
 * source. A fetched policy is not saved automatically, so callers must pass it to save.
 */
class PasswordPolicyRepository
/**
 * Password Policy Repository Constructor
 *
 * @param localDataSource Password policy local data source
 * @param remoteDataSource Password policy remote data source
 */
private constructor(private val localDataSource: PasswordPolicyDataSource,
                    private val remoteDataSource: PasswordPolicyDataSource) : PasswordPolicyDataSource {

    /**
     * Get the minimum length of a password
     */
    override val passwordMinimumLength: Int
        get() = localDataSource.passwordMinimumLength

    /**
     * Get the maximum length of a password
     */
    override val passwordMaximumLength: Int
        get() = localDataSource.passwordMaximumLength

    /**
     * Get the minimum of numeric character inside a password
     */
    override val passwordMinimumNumericCharacters: Int
        get() = localDataSource.passwordMinimumNumericCharacters

    /**
     * Get the minimum of lower case character inside a password
     */
    override val passwordMinimumLowerCase: Int
        get() = localDataSource.passwordMinimumLowerCase

    /**
     * Get the minimum of special character inside a password
     */
    override val passwordMinimumSpecialCharacters: Int
        get() = localDataSource.passwordMinimumSpecialCharacters

    /**
     * Get the minimum of upper case character inside a password
     */
    override val passwordMinimumUpperCase: Int
        get() = localDataSource.passwordMinimumUpperCase

    /**
     * Get the minimum password retention in days
     */
    override val purgePasswordRetentionInDays: Int
        get() = localDataSource.purgePasswordRetentionInDays

    /**
     * Save the Password Policy configuration
     */
    override fun save(authSetup: AuthSetup) {
        // Writes only to the local source, which every getter here reads from.
        localDataSource.save(authSetup)
    }

    /**
     * get the Password Policy configuration from the server
     */
    override fun getPasswordPolicy(callback: LoadDataCallback<AuthSetup>) {
        // Fetch only; the result goes to the callback and is not stored here.
        remoteDataSource.getPasswordPolicy(callback)
    }

    companion object {

        /**
         * Return a new instance of PasswordPolicyRepository
         */
        fun getInstance(localDataSource: PasswordPolicyDataSource,
                        remoteDataSource: PasswordPolicyDataSource): PasswordPolicyRepository {
            // Not a singleton: every call creates a new repository.
            return PasswordPolicyRepository(localDataSource, remoteDataSource)
        }
    }

}

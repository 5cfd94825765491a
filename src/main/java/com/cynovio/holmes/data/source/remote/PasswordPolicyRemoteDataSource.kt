/*
 * Remote password-policy source whose only working read is getPasswordPolicy, which downloads the
 * whole policy as an AuthSetup through WebService. Each individual limit property and save throws
 * NotImplementedException, so a caller that needs a single limit or wants to store a policy must
 * use another PasswordPolicyDataSource, such as one filled from the downloaded AuthSetup.
 */
package com.cynovio.holmes.data.source.remote

import com.cynovio.holmes.commons.data.source.LoadDataCallback
import com.cynovio.holmes.data.source.PasswordPolicyDataSource
import com.cynovio.holmes.data.source.remote.web.WebService
import com.cynovio.holmes.model.view.AuthSetup
import org.apache.commons.lang3.NotImplementedException

class PasswordPolicyRemoteDataSource(private val webService: WebService) : PasswordPolicyDataSource {

    /**
     * Like every limit getter below, this throws NotImplementedException on first access instead
     * of returning a value, so even reading the property from generic code fails.
     */
    override val passwordMaximumLength: Int
        get() {
            throw NotImplementedException("Retrieving of Maximum Password length is not yet supported remotely")
        }

    override val passwordMinimumLength: Int
        get() {
            throw NotImplementedException("Retrieving of Minimum Password length is not yet supported remotely")
        }

    override val passwordMinimumLowerCase: Int
        get() {
            throw NotImplementedException("Retrieving of Minimum lower case characters in Password is not yet supported remotely")
        }

    override val passwordMinimumNumericCharacters: Int
        get() {
            throw NotImplementedException("Retrieving of Minimum numeric characters in Password is not yet supported remotely")
        }

    override val passwordMinimumSpecialCharacters: Int
        get() {
            throw NotImplementedException("Retrieving of Minimum special characters in Password is not yet supported remotely")
        }

    override val passwordMinimumUpperCase: Int
        get() {
            throw NotImplementedException("Retrieving of Minimum upper case characters in Password is not yet supported remotely")
        }

    override val purgePasswordRetentionInDays: Int
        get() {
            throw NotImplementedException("Retrieving of Password Retention is not yet supported remotely")
        }

    /**
     * The only method here that does not throw; the result and any error come back through the
     * callback that WebService completes.
     */
    override fun getPasswordPolicy(callback: LoadDataCallback<AuthSetup>) {
        webService.downloadPasswordPolicy(callback)
    }

    /**
     * Throws synchronously and stores nothing, so the AuthSetup passed in is not kept anywhere by
     * this class.
     */
    override fun save(authSetup: AuthSetup) {
        throw NotImplementedException("Saving of Password Policy is not yet supported remotely")
    }
}

/*
 * Stores the credentials of a successful login and later checks offline logins against them. Both
 * paths pick the password form by the EncryptAuthentication compat flag: an AES form, or a DES
 * encryption keyed with the base url. A matching offline login sets the session agent id from the
 * stored db prefix, which lets the shared daoFactory supply the user DAO that resolves the user.
 * The cryptor and both DAOs are created on first use and then kept.
 */
package com.cynovio.holmes.service

import com.cynovio.holmes.commons.logs.Logger
import com.cynovio.holmes.commons.security.AESCryptor
import com.cynovio.holmes.commons.security.DESCryptor
import com.cynovio.holmes.commons.security.HolmesCryptor
import com.cynovio.holmes.dao.UserDao
import com.cynovio.holmes.dao.auth.LoginDao
import com.cynovio.holmes.dao.ormlite.auth.AuthOrmLiteDaoFactory
import com.cynovio.holmes.model.LoginModel
import com.cynovio.holmes.model.repo.User
import com.cynovio.holmes.model.repo.auth.LoginInfoModel
import com.cynovio.holmes.presentation.LocationAwareApplication
import com.cynovio.holmes.presentation.splash.model.AppCompatFlags

@Deprecated("")
class LoginService : HolmesService() {
    private val TAG = LoginService::class.java.name

    private var loginDao: LoginDao? = null
    private var userDao: UserDao? = null
    private var cryptor: HolmesCryptor? = null

    private val aesCryptor = AESCryptor()

    fun saveSuccessfulLoginInfo(username: String, password: String, dbPrefix: String) {
        try {
            var passwordHash: String?

            // Without the EncryptAuthentication flag the password is stored
            // encrypted with the base url as key; otherwise it is stored as given.
            if (sessionPreferences.appCompatFlags and AppCompatFlags.EncryptAuthentication.flag == 0) {
                passwordHash = sessionPreferences.baseUrl?.let { getCryptor().encrypt(it, password) }
            } else {
                passwordHash = password
            }

            // Both the password value and the device identifier are required; the thrown exception
            // is caught below and only logged, so nothing is saved.
            if (passwordHash == null || sessionPreferences.deviceUniqueIdentifier == null) {
                throw Exception("DB password was not generated or device unique identifier was not identified")
            } else {
                getLoginDao().save(LoginInfoModel(username, passwordHash, dbPrefix, sessionPreferences.deviceUniqueIdentifier!!))
            }
        } catch (ex: Exception) {
            Logger.e(TAG, "Error saving last successful login info.", ex)
        }
    }

    fun loginOffline(loginModel: LoginModel): User? {
        try {
            // With no username, or no saved login for it, the method returns null.
            val agentLoginInfo = loginModel.userName?.let { getLoginDao().findByUsername(it) }

            if (agentLoginInfo != null) {
                // With the flag the input is AES-encrypted and compared to the stored value;
                // without it the stored value is DES-decrypted with the base url and compared to
                // the plain input.
                val useAESEncryption = sessionPreferences.appCompatFlags and AppCompatFlags.EncryptAuthentication.flag != 0

                if (useAESEncryption) {
                    if (aesCryptor.encryptSimple(loginModel.password) !=
                            agentLoginInfo.password) {
                        return null
                    }
                } else {
                    if (loginModel.password !=
                            getCryptor().decrypt(sessionPreferences.baseUrl!!, agentLoginInfo.password)) {
                        return null
                    }
                }

                // Must come before getUserDao, because daoFactory returns null while the session
                // has no agent id.
                sessionPreferences.agentId = agentLoginInfo.dbPrefix

                if (useAESEncryption) {
                    // Replace the password with its AES-encrypted form
                    loginModel.password = aesCryptor.encryptSimple(loginModel.password)
                }
                return getUserDao().findByEmail(loginModel.userName!!)
            }
            return null
        } catch (ex: Exception) {
            // Any failure, including a missing base url or user DAO, is logged and treated as a
            // failed login.
            Logger.e(TAG, "Error occurred while logging in offline mode.", ex)
        }

        return null
    }

    private fun getCryptor(): HolmesCryptor {
        if (cryptor == null) {
            cryptor = DESCryptor()
        }
        return cryptor!!
    }

    private fun getLoginDao(): LoginDao {
        if (loginDao == null) {
            loginDao = AuthOrmLiteDaoFactory.getInstance(LocationAwareApplication.context).loginDao
        }

        return loginDao!!
    }

    private fun getUserDao(): UserDao {
        if (userDao == null) {
            userDao = daoFactory?.userDao
        }

        return userDao!!
    }
}

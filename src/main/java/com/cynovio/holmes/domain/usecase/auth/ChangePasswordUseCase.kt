/*
 * Changes the user's password through the users data source, then saves new login info built from
 * it. The new password is AES-encrypted before sending only when the session's compatibility flags
 * ask for it. After the remote change succeeds, the password is kept in the session, turned into a
 * stored form, and saved with the user name, user id and device identifier. The use-case callback
 * reports success only once that save finishes.
 */
package com.cynovio.holmes.domain.usecase.auth

import com.cynovio.holmes.commons.data.source.LoadDataCallback
import com.cynovio.holmes.commons.logs.Logger
import com.cynovio.holmes.commons.security.AESCryptor
import com.cynovio.holmes.commons.security.HolmesCryptor
import com.cynovio.holmes.commons.usecase.UseCase
import com.cynovio.holmes.commons.usecase.UseCaseRequest
import com.cynovio.holmes.commons.usecase.UseCaseResponse
import com.cynovio.holmes.data.source.SessionValuesDataSource
import com.cynovio.holmes.data.source.UsersDataSource
import com.cynovio.holmes.model.PasswordModel
import com.cynovio.holmes.model.repo.auth.LoginInfoModel
import com.cynovio.holmes.presentation.splash.model.AppCompatFlags

/**
 * Changes user password
 */
class ChangePasswordUseCase(private val usersDataSource: UsersDataSource,
                            private val sessionValuesDataSource: SessionValuesDataSource,
                            private val cryptor: HolmesCryptor,
                            private val aesCryptor: AESCryptor)
    : UseCase<UseCaseRequest<ChangePasswordUseCase.Request>, UseCaseResponse<Void>>() {

    override fun executeUseCase(requestValues: UseCaseRequest<Request>) {
        val useCaseRequest = requestValues.requestValue
        val request = PasswordModel(useCaseRequest.newPassword, useCaseRequest.oldPassword)
        // The bitwise AND is nonzero only when the EncryptAuthentication bit is set in
        // appCompatFlags, whatever other bits are present.
        val shouldEncrypt = (sessionValuesDataSource.appCompatFlags and AppCompatFlags.EncryptAuthentication.flag) != 0
        request.isEncrypted = shouldEncrypt
        if (shouldEncrypt) {
            // The encrypted result replaces newPassword in place, so every later step reads it
            // from request.
            aesCryptor.encryptSimple(request.newPassword)?.let { request.newPassword = it }
        }
        usersDataSource.changePassword(request, object : LoadDataCallback<Void> {
            override fun onSuccess(data: Void?) {
                // lastPassword gets whatever newPassword holds now, which is the AES form when
                // encryption was on.
                sessionValuesDataSource.lastPassword = request.newPassword
                // With encryption on, the already encrypted value is reused; otherwise cryptor
                // encrypts the plain password with baseUrl, and a missing baseUrl yields null,
                // which saveUserInfo reports as a failure.
                val encryptedNewPassword = if (shouldEncrypt) {
                    request.newPassword
                } else {
                    sessionValuesDataSource.baseUrl?.let { cryptor.encrypt(it, request.newPassword) }
                }
                saveUserInfo(encryptedNewPassword, useCaseRequest.userId)
            }

            override fun onFailure(e: Exception) {
                Logger.w(TAG, "Error changing password: $e")
                useCaseCallback?.onFailure(e)
            }
        })
    }

    private fun saveUserInfo(encryptedNewPassword: String?, userId: String) {
        val passwordDbNonNull = encryptedNewPassword
        if (passwordDbNonNull != null && sessionValuesDataSource.deviceUniqueIdentifier != null) {
            // lastUserName must already be set, since the !! assertion throws otherwise.
            val username = sessionValuesDataSource.lastUserName!!
            val model = LoginInfoModel(username, passwordDbNonNull,
                    userId, sessionValuesDataSource.deviceUniqueIdentifier!!)
            // A password changed remotely but not saved here is still reported to useCaseCallback
            // as a failure.
            usersDataSource.saveSuccessfulLoginInfo(model, object : LoadDataCallback<Void> {
                override fun onSuccess(data: Void?) {
                    useCaseCallback?.onSuccess(null)
                }

                override fun onFailure(e: Exception) {
                    Logger.e(TAG, "Error while saving new login info", e)
                    useCaseCallback?.onFailure(e)
                }
            })
        } else {
            useCaseCallback?.onFailure(Exception("DB password was not generated or device unique identifier was not identified"))
        }
    }

    data class Request(val oldPassword: String, val newPassword: String, val userId: String)

    companion object {
        internal val TAG = ChangePasswordUseCase::class.java.simpleName
    }
}

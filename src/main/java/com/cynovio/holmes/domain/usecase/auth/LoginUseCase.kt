/*
 * Logs a user in through the remote users data source, first encrypting the user name and password
 * when the session's compatibility flags require it. The session's current location is cleared
 * before the call. On a successful reply, the current base URL is recorded as the one that worked
 * before the result goes to useCaseCallback.
 */
package com.cynovio.holmes.domain.usecase.auth

import com.cynovio.holmes.api.model.AuthenticateModel
import com.cynovio.holmes.commons.data.source.LoadDataCallback
import com.cynovio.holmes.commons.security.AESCryptor
import com.cynovio.holmes.commons.usecase.UseCase
import com.cynovio.holmes.commons.usecase.UseCaseRequest
import com.cynovio.holmes.commons.usecase.UseCaseResponse
import com.cynovio.holmes.data.source.SessionValuesDataSource
import com.cynovio.holmes.data.source.remote.UsersRemoteDataSource
import com.cynovio.holmes.model.LoginModel
import com.cynovio.holmes.presentation.splash.model.AppCompatFlags

class LoginUseCase(private val usersDataSource: UsersRemoteDataSource,
                   private val sessionPreferences: SessionValuesDataSource,
                   private val aesCryptor: AESCryptor)
    : UseCase<UseCaseRequest<LoginModel>, UseCaseResponse<AuthenticateModel>>() {
    override fun executeUseCase(requestValues: UseCaseRequest<LoginModel>) {
        val loginModel = requestValues.requestValue
        loginModel.isEncrypted = (sessionPreferences.appCompatFlags and AppCompatFlags.EncryptAuthentication.flag) != 0
        if (loginModel.isEncrypted) {
            loginModel.apply {
                // Both fields are overwritten on the request's own model, so the object passed to
                // loginUser below carries the encrypted values.
                userName = aesCryptor.encryptSimple(userName)
                password = aesCryptor.encryptSimple(password)
            }
        }
        // Reset current location
        sessionPreferences.setCurrentLocation(null)
        usersDataSource.loginUser(requestValues.requestValue,
                object : LoadDataCallback<AuthenticateModel> {
                    override fun onSuccess(data: AuthenticateModel?) {
                        // The base URL is recorded even when the reply body is null, and the !!
                        // assertion throws if baseUrl is unset.
                        sessionPreferences.urlSuccess = sessionPreferences.baseUrl!!
                        if (data != null) {
                            useCaseCallback?.onSuccess(UseCaseResponse(data))
                        } else {
                            useCaseCallback?.onFailure(Exception("Login failed."))
                        }
                    }

                    override fun onFailure(e: Exception) {
                        useCaseCallback?.onFailure(e)
                    }
                })
    }

    companion object {
        internal val TAG = LoginUseCase::class.java.simpleName
    }
}

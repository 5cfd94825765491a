/*
 * Watches each response through an OkHttp chain and reacts to 401s. When the 401 is on a URL
 * without "auth" and its body has a blank error code or invalid_xsrf, it logs in again in the
 * background with the stored credentials and replays the request once. If that login fails, it
 * posts a logout event; a 401 that does not qualify also posts one. shouldRelogin must run first,
 * since it also stores the parsed body that the plain-401 branch logs.
 */
package com.cynovio.holmes.api

import com.cynovio.holmes.commons.broadcast.event.EventBusFactory
import com.cynovio.holmes.commons.logs.Logger
import com.cynovio.holmes.commons.security.AESCryptor
import com.cynovio.holmes.commons.util.GsonUtil
import com.cynovio.holmes.data.source.SessionValuesDataSource
import com.cynovio.holmes.data.source.remote.model.AuthorizationOutputViewModel
import com.cynovio.holmes.data.source.remote.web.WebService
import com.cynovio.holmes.model.LoginModel
import com.cynovio.holmes.presentation.LogoutEvent
import com.cynovio.holmes.presentation.splash.model.AppCompatFlags
import com.cynovio.holmes.util.InjectionCore

import java.io.IOException

import okhttp3.Interceptor
import okhttp3.Request
import okhttp3.Response

class UnauthorizedRequestInterceptor(val webService: WebService) : Interceptor {

    private val aesCryptor = AESCryptor()
    private val sessionDataSource: SessionValuesDataSource = InjectionCore.provideSessionValuesDataSource()
    /**
     * Last parsed 401 body, written only by shouldRelogin; for URLs containing "auth" the log in
     * intercept shows an earlier value or null.
     */
    private var authOutputModel: AuthorizationOutputViewModel? = null

    @Throws(IOException::class)
    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request()
        var response = chain.proceed(request)

        if (shouldRelogin(request, response)) {
            Logger.i(TAG, "Request to ${request.url()} is unauthorized. App will try to relogin")
            val loginModel = LoginModel(
                sessionDataSource.lastUserName,
                sessionDataSource.lastPassword,
                sessionDataSource.tenantKey
            )
            // Encryption is on when the EncryptAuthentication bit is set in the stored
            // appCompatFlags.
            loginModel.isEncrypted =
                sessionDataSource.appCompatFlags and AppCompatFlags.EncryptAuthentication.flag != 0
            if (loginModel.isEncrypted) {
                // Only the user name is encrypted here; the password goes through as stored.
                loginModel.userName = aesCryptor.encryptSimple(loginModel.userName)
            }
            val isLoginSuccess = webService.login(loginModel)
            if (isLoginSuccess) {
                Logger.i(TAG, "Relogin successful. Retrying request to ${request.url()}")
                // The first response is closed before proceeding again so its connection is
                // released; the single retry replaces it and is returned whatever its code.
                response.close()
                response = chain.proceed(request)
            } else {
                Logger.i(TAG, "Background login failed. Username or password is incorrect, user needs to login manually.")
                val eventBus = EventBusFactory.getInstance().eventBus
                eventBus.post(LogoutEvent(LogoutEvent.Trigger.UNAUTHORIZED))
            }
        } else if (response.code() == 401) {
            Logger.i(TAG, "Unauthorized request performed: ${authOutputModel?.errorDescription} ")
            val eventBus = EventBusFactory.getInstance().eventBus
            eventBus.post(LogoutEvent(LogoutEvent.Trigger.UNAUTHORIZED))
        }

        return response
    }

    private fun shouldRelogin(request: Request, response: Response): Boolean {
        if (response.code() == 401) {
            // A URL containing "auth", such as the login call, is excluded, so a failed login
            // cannot start another relogin.
            val isLogin = request.url().toString().contains("auth")
            if (!isLogin) {
                // The body is only peeked, so the caller of a 401 response can still read it.
                val bodyString = response.peekBody(Long.MAX_VALUE).string()
                val outputModel = GsonUtil.fromJson<AuthorizationOutputViewModel>(bodyString, AuthorizationOutputViewModel::class.java)
                authOutputModel = outputModel
                // A null parse result or a null error code makes both checks false, so no relogin
                // happens; for example, "invalid_xsrf" passes the second check and any other
                // non-blank code fails both.
                if (outputModel?.errorCode?.isBlank() == true) {
                    return true
                } else if (outputModel?.errorCode?.isBlank() == false &&
                    outputModel?.errorCode.equals(INVALID_XSRF)) {
                    return true
                }
            }
        }
        return false
    }

    companion object {
        private const val TAG = "UnauthorizedRequestInterceptor"
        private const val INVALID_XSRF = "invalid_xsrf"
    }
}

/*
 * Sends a request for a logged-in session, and on a 401 answer logs in again in the background
 * with the stored user name, password and tenant key, then repeats the request once. execute
 * relies on doRequest and checkResponseStatus from the base handler. backgroundLogin calls doLogin
 * and, on success, fetches the anti-forgery token and marks the session as logged in online. A 400
 * from the login broadcasts a relogin intent instead. With no logged-in session, execute sends
 * nothing and returns null.
 */
package com.cynovio.holmes.api.request

import com.cynovio.holmes.commons.api.request.HttpResponseException
import com.cynovio.holmes.commons.logs.Logger
import com.cynovio.holmes.data.source.SessionValuesDataSource
import com.cynovio.holmes.data.source.local.SessionLocalDataSource
import com.cynovio.holmes.model.LoginModel
import com.cynovio.holmes.presentation.BaseActivity
import com.cynovio.holmes.presentation.LocationAwareApplication
import java.io.IOException
import java.net.HttpURLConnection
import okhttp3.Request
import okhttp3.Response

class BackgroundLoginRequestHandler : OkHttpRequestHandler() {

    private val sessionPreferences: SessionValuesDataSource
    //region Implements OkHttpRequestHandler

    init {
        sessionPreferences = SessionLocalDataSource.getInstance(null)
    }

    //endregion

    @Throws(IOException::class, HttpResponseException::class)
    override fun execute(request: Request, requestJson: String): Response? {
        val response: Response?
        if (sessionPreferences.isLoggedIn) {
            response = doRequest(request)
            try {
                checkResponseStatus(response, requestJson)
            } catch (e: HttpResponseException) {
                // If response status is error 401 / unauthorized, then we try to log in again and re-try the request.
                // Otherwise we just throw.
                if (HttpURLConnection.HTTP_UNAUTHORIZED != e.statusCode) {
                    throw e
                } else {
                    Logger.i(TAG, "User unathorized. Trying to relogin...")
                    if (backgroundLogin(LoginModel(sessionPreferences.lastUserName, sessionPreferences.lastPassword, sessionPreferences.tenantKey))) {
                        Logger.i(TAG, "Relogin successful. Re-trying request...")
                        // The retried response is returned without checkResponseStatus, so a
                        // second 401 is not retried again.
                        return doRequest(request)
                    } else {
                        Logger.e(TAG, "Relogin failed.")
                        throw e
                    }
                }
            }

            // This is reached only when checkResponseStatus did not throw.
            return response
        }

        // User not logged in -> no response.
        return null
    }

    @Throws(IOException::class, HttpResponseException::class)
    private fun backgroundLogin(loginModel: LoginModel): Boolean {
        val response = doLogin(loginModel)
        // Only the status code is used, so the body is closed before the code is read.
        response.close()
        // Any code below 301 counts as success, so 200 or 204 succeed. A 401 falls through and
        // returns false without a broadcast.
        if (response.code() < HttpURLConnection.HTTP_MOVED_PERM) {
            // Set anti-forgery token in case it has not been set yet.
            requestForAntiForgeryToken()
            // If background login succeeded, prepare values.
            sessionPreferences.isLoggedInOnline = true
            return true
        } else if (response.code() == HttpURLConnection.HTTP_BAD_REQUEST) {
            LocationAwareApplication.context.sendBroadcast(BaseActivity.createReloginBroadcastIntent())
        }
        return false
    }

    companion object {

        private val TAG = "BackgroundLoginRequestHandler"
    }

}

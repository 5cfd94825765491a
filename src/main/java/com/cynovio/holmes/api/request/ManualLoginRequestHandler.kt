package com.cynovio.holmes.api.request

import android.content.Context
import com.cynovio.holmes.commons.api.request.HttpResponseException
import com.cynovio.holmes.commons.broadcast.event.EventBusFactory
import com.cynovio.holmes.commons.extensions.exception.messageOrClassname
import com.cynovio.holmes.commons.logs.Logger
import com.cynovio.holmes.commons.util.HttpUtil
import com.cynovio.holmes.data.source.SessionValuesDataSource
import com.cynovio.holmes.data.source.local.SessionLocalDataSource
import com.cynovio.holmes.model.LoginModel
import com.cynovio.holmes.presentation.LocationAwareApplication
import com.cynovio.holmes.presentation.LogoutEvent
import com.cynovio.holmes.util.NetworkUtil
import java.io.IOException
import java.net.HttpURLConnection
import okhttp3.Protocol
import okhttp3.Request
import okhttp3.Response
import okhttp3.ResponseBody

/**
 * Controller for authentication actions:
 * - Log OUT
 *
 *
 * Because:
 * Right now this class is only responsible for handling two particular request intercept events:
 * 1.) Handle logout if HTTP response code 401 or 403 was returned (special cases when the user is not logged in anymore, and this is detected when making a request).
 * 2.) Handle failed requests due to user offline, in which case it must be triggered using broadcast (if version is compatible).
 */
class ManualLoginRequestHandler : OkHttpRequestHandler() {

    private val context: Context?
    private val sessionPreferences: SessionValuesDataSource

    //region Implements OkHttpRequestHandler

    init {
        context = LocationAwareApplication.context
        sessionPreferences = SessionLocalDataSource.getInstance(null)
    }

    @Throws(IOException::class, HttpResponseException::class)
    override fun execute(request: Request, requestJson: String): Response? {
        val response: Response?
        if (sessionPreferences.isLoggedIn) {
            // A user logged in offline is first logged in online once the network is back. If that
            // fails, a synthetic 400 is returned and the request is never sent.
            if (checkIfRequestShallProceed()) {
                response = doRequest(request)
                try {
                    checkResponseStatus(response, requestJson)
                } catch (e: HttpResponseException) {
                    // After a 401 or 403 the user is logged out, but the original response is
                    // still returned to the caller rather than thrown.
                    handleHttpResponseException(e)
                }

            } else {
                Logger.i(TAG, "User not logged in : Bad Request")
                response = createBadRequestResponse(request)
            }
        } else {
            Logger.i(TAG, "User not logged in : Bad Request")
            response = createBadRequestResponse(request)
        }
        return response
    }

    @Throws(IOException::class)
    private fun handleHttpResponseException(e: HttpResponseException) {
        // isLoggedIn is rechecked because broadcastManualLogin clears it. Once it is cleared,
        // later 401/403 responses throw instead of posting another LogoutEvent.
        if (sessionPreferences.isLoggedIn &&
                (HttpURLConnection.HTTP_UNAUTHORIZED == e.statusCode || HttpURLConnection.HTTP_FORBIDDEN == e.statusCode)) {
            // If response status is error 401 / unauthorized, then we broadcast that the user needs to log in again.
            broadcastManualLogin(LogoutEvent.Trigger.UNAUTHORIZED)
        } else {
            // In all other cases, we just throw the exception.
            Logger.e(TAG, e.messageOrClassname())
            throw e
        }
    }

    private fun createBadRequestResponse(request: Request): Response? {
        var response: Response? = null
        try {
            // Callers get a 400 with an empty JSON body instead of null. Reflection failures are
            // logged and leave the result null.
            response = Response.Builder::class.java.newInstance().body(ResponseBody.create(NetworkUtil.MEDIA_TYPE_JSON, "")).request(request).code(HttpURLConnection.HTTP_BAD_REQUEST).message("Bad Request").protocol(Protocol.HTTP_1_1).build()
        } catch (e: InstantiationException) {
            Logger.e(TAG, e.messageOrClassname(), e)
        } catch (e: IllegalAccessException) {
            Logger.e(TAG, e.messageOrClassname(), e)
        }

        return response
    }
    //endregion

    //region Private Methods

    @SuppressWarnings("CodeBlock2Expr")
    @Throws(IOException::class, HttpResponseException::class)
    private fun checkIfRequestShallProceed(): Boolean {
        if (!sessionPreferences.isLoggedInOnline && HttpUtil.isNetworkAvailable()) {
            Logger.i(TAG, "Forced Re-Login. User logged in offline but network connection is available.")
            // The result decides whether the request is sent: false skips it.
            return handleBackgroundLogin(LoginModel(sessionPreferences.lastUserName, sessionPreferences.lastPassword, sessionPreferences.tenantKey))
        }
        return true
    }

    @Throws(IOException::class, HttpResponseException::class)
    private fun handleBackgroundLogin(loginModel: LoginModel): Boolean {
        val isWebVersionChecked = sessionPreferences.isWebVersionChecked
        // The version check is skipped once the session marks it done. An incompatible version
        // logs out without attempting a login.
        if (!isWebVersionChecked && context != null && !isVersionCompatible(context)) {
            broadcastManualLogin(LogoutEvent.Trigger.VERSION_INCOMPATIBLE)
            return false
        }
        val response = doLogin(loginModel)
        response.close()
        // The anti-forgery token is requested before the status check, so it is fetched even when
        // the login fails.
        requestForAntiForgeryToken()
        // Any code above 200 fails, which is stricter than the background handler's below-301
        // rule; e.g. 204 logs the user out here.
        if (response.code() > HttpURLConnection.HTTP_OK) {
            Logger.i(TAG, "Unable to background login, Status Code :" + response.code())
            broadcastManualLogin(LogoutEvent.Trigger.UNAUTHORIZED)
            return false
        } else {
            sessionPreferences.isLoggedInOnline = true
            Logger.i(TAG, "Background login Successful")
            return true
        }
    }


    private fun broadcastManualLogin(trigger: LogoutEvent.Trigger) {
        // Clearing isLoggedIn first makes later requests get the synthetic 400 instead of reaching
        // the server.
        sessionPreferences.isLoggedIn = false
        EventBusFactory.getInstance().getEventBus().post(LogoutEvent(trigger))
    }

    companion object {

        private val TAG = "ManualLoginRequestHandler"
    }
    //endregion

}

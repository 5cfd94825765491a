/*
 * Checks HTTP status codes against the HttpURLConnection constants and turns a failed registration
 * response into an HttpResponseException. When the server supplied an error code, the stored
 * device id, base URL and tenant key are blanked before throwing. Otherwise only a warning is
 * logged and a generic localized message is thrown, leaving the stored registration settings in
 * place.
 */
package com.cynovio.mpower.util

import android.content.Context
import android.text.TextUtils

import com.cynovio.holmes.commons.api.request.HttpResponseException
import com.cynovio.holmes.commons.logs.Logger
import com.cynovio.holmes.commons.util.HolmesPreferences
import com.cynovio.holmes.data.source.SessionValuesDataSource
import com.cynovio.mpower.R

import java.net.HttpURLConnection

import okhttp3.Response

object StatusCodeExceptionHandlerUtil {
    val INVALID = "Invalid"
    val EXPIRED = "Expired"
    private val TAG = "StatusCodeExceptionHandlerUtil"

    /**
     * Exact equality only: 200 gives true, but other success codes such as 201 or 204 give false.
     */
    fun isOk(responseStatusCode: Int): Boolean {
        return responseStatusCode == HttpURLConnection.HTTP_OK
    }

    fun isUnAuthorized(responseStatusCode: Int): Boolean {
        return responseStatusCode == HttpURLConnection.HTTP_UNAUTHORIZED
    }

    fun isBadRequest(responseStatusCode: Int): Boolean {
        return responseStatusCode == HttpURLConnection.HTTP_BAD_REQUEST
    }

    fun isForbidden(responseStatusCode: Int): Boolean {
        return responseStatusCode == HttpURLConnection.HTTP_FORBIDDEN
    }

    fun isNotFound(responseStatusCode: Int): Boolean {
        return responseStatusCode == HttpURLConnection.HTTP_NOT_FOUND
    }

    /**
     * Never returns normally, because both branches throw, so a call here ends the failed
     * registration path.
     */
    @Throws(HttpResponseException::class)
    fun getRegistrationMessageException(
        context: Context,
        response: Response,
        sessionPreferences: SessionValuesDataSource,
        errorCode: String?,
        message: String
    ) {
        // TextUtils.isEmpty treats both null and an empty string as empty, so the non-null
        // assertion below cannot fail.
        if (!TextUtils.isEmpty(errorCode)) {
            clearRegistrationConfig(sessionPreferences)
            throw HttpResponseException(response.code(), errorCode!!, message)
        } else {
            // The log records only the status code, and the thrown exception carries the localized
            // unknown-failure text in place of message.
            Logger.w(TAG, "Registration failed : Response code ${response.code()}")
            throw HttpResponseException(
                response.code(),
                context.getString(R.string.toast_user_registration_unknown_failure)
            )
        }
    }

    private fun clearRegistrationConfig(sessionPreferences: SessionValuesDataSource) {
        sessionPreferences.deviceId = HolmesPreferences.EMPTY_STRING
        sessionPreferences.baseUrl = HolmesPreferences.EMPTY_STRING
        sessionPreferences.tenantKey = HolmesPreferences.EMPTY_STRING
    }
}

/*
 * Turns exceptions from network calls into user-facing message strings and sorts throwables into
 * timeout, invalid-URL, SSL and HTTP-error groups. getMessageForException checks device
 * connectivity first. It then runs the classifiers in a fixed order, and the first match wins.
 * isRecognizedServerError is a separate test for server-side HTTP status codes.
 */
package com.cynovio.holmes.util

import android.content.Context

import com.cynovio.holmes.R
import com.cynovio.holmes.commons.api.request.HttpResponseException
import com.cynovio.holmes.commons.util.DeviceManager
import com.cynovio.holmes.commons.util.HttpUtil
import com.cynovio.holmes.presentation.LocationAwareApplication

import java.io.EOFException
import java.io.InterruptedIOException
import java.net.ConnectException
import java.net.ProtocolException
import java.net.SocketException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import java.text.MessageFormat

import javax.net.ssl.SSLHandshakeException

import org.apache.http.conn.HttpHostConnectException

object APIExceptionHandlerUtil {

    private const val TAG = "APIExceptionHandlerUtil"

    val isNetworkNotAvailable: Boolean
        get() = !DeviceManager.isNetworkAvailable(LocationAwareApplication.context)

    fun getMessageForException(exception: Exception, context: Context, baseUrl: String): String? {
        // With no network, the connectivity message is returned whatever the exception is.
        return if (isNetworkNotAvailable) {
            context.getString(R.string.toast_data_conn_unavailable)
        } else when {
            // Only the cause is tested here, so an UnknownHostException wrapped inside another
            // exception matches but an unwrapped one does not. MessageFormat substitutes baseUrl
            // into the resource's placeholder.
            isNotValidURL(exception.cause) -> MessageFormat.format(context.getString(R.string.toast_url_invalid), baseUrl)
            // A handshake failure gets the SSL message only when baseUrl uses HTTPS; otherwise it
            // falls through to the later checks.
            isNotSupportSSL(exception) && HttpUtil.isUsingHttps(baseUrl) -> context.getString(R.string.toast_ssl_invalid)
            isNetworkTimeOut(exception) -> context.getString(R.string.toast_network_timeout)
            // HTTP errors return the exception's own message, which can be null.
            isHttpError(exception) -> exception.message
            else -> context.getString(R.string.unknown_error)
        }
    }

    /**
     * Matching by type includes subclasses, so any InterruptedIOException or SocketException
     * counts as a timeout, not only the exact classes named.
     */
    fun isNetworkTimeOut(throwable: Throwable?): Boolean = (
            throwable != null && (
                    throwable is SocketTimeoutException ||
                            throwable is ConnectException ||
                            throwable is InterruptedIOException ||
                            throwable is SocketException
                    )
            )

    fun isNotValidURL(throwable: Throwable?): Boolean = (
            throwable != null && (
                    throwable is HttpHostConnectException ||
                            throwable is UnknownHostException ||
                            throwable is EOFException ||
                            throwable is ProtocolException ||
                            throwable is IllegalArgumentException
                    )
            )

    fun isNotSupportSSL(throwable: Throwable?): Boolean = throwable != null && throwable is SSLHandshakeException

    fun isHttpError(throwable: Throwable?): Boolean = throwable != null && throwable is HttpResponseException

    fun isRecognizedServerError(throwable: Throwable): Boolean {
        if (isHttpError(throwable)) {
            val error = throwable as HttpResponseException

            // Only 500, 502, 503 and 504 count. For example, 501 or any 4xx status returns false.
            return (error.statusCode == 500 || error.statusCode == 502 || error.statusCode == 503 || error.statusCode == 504)
        }
        return false
    }
}

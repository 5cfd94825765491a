/*
 * Times each request through the rest of the chain and logs by outcome, returning the response
 * untouched. Failures are logged under an HTTP_ERROR tag chosen by status code, followed by a dump
 * of any JSON request body with credential-like fields masked; successful responses are logged, as
 * a warning, only when slower than one second.
 */
package com.cynovio.holmes.api

import com.cynovio.holmes.commons.data.source.remote.NetworkException
import com.cynovio.holmes.commons.logs.CrashlyticsLogger
import com.cynovio.holmes.commons.logs.DurationCalculator
import com.cynovio.holmes.commons.logs.Logger
import okhttp3.Interceptor
import okhttp3.Request
import okhttp3.Response
import okio.Buffer
import java.io.IOException
import java.net.HttpURLConnection
import java.util.regex.Pattern

class OkHttpNetworkRequestLogger : Interceptor {

    @Throws(IOException::class)
    override fun intercept(chain: Interceptor.Chain): Response {
        // Timing spans chain.proceed, so it covers later interceptors and the network round trip.
        val durationCalculator = DurationCalculator()
        durationCalculator.start()
        val request = chain.request()
        val response = chain.proceed(request)

        val durationInMillis = durationCalculator.end().durationInMillis

        // isSuccessful is false for any code outside 200 to 299, so 3xx responses that reach this
        // interceptor also take this path.
        if (!response.isSuccessful) {
            if (response.code() == 500) {
                // The exception is built only to carry details to the logger and is never thrown.
                val exception = NetworkException.Builder()
                    .httpResponseCode(HttpURLConnection.HTTP_INTERNAL_ERROR)
                    .message("Request ${request.method()} '${response.request().url()} failed.")
                    .url(response.request().url().toString())
                    .build()

                val message = exception.message!!
                // server errors are reported only to the last registered Crashlytics logger
                Logger.allLoggers
                    .lastOrNull { it is CrashlyticsLogger }
                    ?.let { (it as CrashlyticsLogger).e("HTTP_ERROR_500", message, exception) }
            } else if (response.code() == 400) {
                Logger.e(
                    "HTTP_ERROR_400", "Request ${request.method()} ${response.request()
                        .url()} failed. Bad request, request headers: ${request.headers()}"
                )
            } else {
                Logger.e(
                    "HTTP_ERROR_" + response.code(), "Request ${request.method()} ${response.request()
                        .url()} failed. Response code: ${response.code()}, duration: ${durationCalculator.formattedTime}."
                )
            }

            // Runs for every failure code, after the status-specific entry.
            logRequestBody(request)
        } else if (durationInMillis > 1000) {
            // Reached only for successful responses taking strictly more than 1000 ms: a 1000 ms
            // response is not logged, a 1001 ms one is.
            Logger.w(
                TAG_SLOW_REQUEST, "Received response for ${request.method()} " +
                    "${response.request().url()} in ${durationCalculator.formattedTime}."
            )
        }

        return response
    }

    private fun logRequestBody(request: Request) {
        val requestBody = request.body()
        if (requestBody != null) {
            val contentEncoding = requestBody.contentType()?.toString()
            // The body is dumped only when the body's content type contains "json", in any case.
            if (contentEncoding != null && contentEncoding.contains("json", ignoreCase = true)) {
                val bufferedSink = Buffer()
                request.body()?.writeTo(bufferedSink)
                val utf8Body = bufferedSink.readUtf8()

                // filter password field if present in request body
                val matcher = REGEX_JSON_PASSWORD.matcher(utf8Body)
                val obfuscatedUtf8Body = matcher.replaceAll("[obfuscated]")
                Logger.e(TAG_NETWORK, "Request Body :$obfuscatedUtf8Body")
            }
        }
    }

    companion object {
        private const val TAG_SLOW_REQUEST = "SlowRequestLogger"
        private const val TAG_NETWORK = "NetworkLogger"
        private val REGEX_JSON_PASSWORD = Pattern.compile(
            "(?<=\"(?i)(password|oldPassword|newPassword|clientId|clientSecret|tenantKey)\":\")[^\"]++"
        )
    }
}

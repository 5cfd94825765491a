package com.cynovio.holmes.api.request

import android.content.Context
import android.text.TextUtils
import com.cynovio.holmes.R
import com.cynovio.holmes.api.CustomRequestHeaderInterceptor
import com.cynovio.holmes.api.OkHttClientFactory
import com.cynovio.holmes.api.OkHttpNetworkRequestLogger
import com.cynovio.holmes.api.model.ErrorResponseViewModel
import com.cynovio.holmes.commons.api.request.HttpResponseException
import com.cynovio.holmes.commons.logs.DurationCalculator
import com.cynovio.holmes.commons.logs.Logger
import com.cynovio.holmes.commons.util.DeviceManager
import com.cynovio.holmes.commons.util.GsonUtil
import com.cynovio.holmes.data.source.RemoteConfigDataSource
import com.cynovio.holmes.data.source.SessionValuesDataSource
import com.cynovio.holmes.model.LoginModel
import com.cynovio.holmes.presentation.LocationAwareApplication
import com.cynovio.holmes.presentation.splash.model.VersionModel
import com.cynovio.holmes.util.InjectionCore
import com.cynovio.holmes.util.NetworkUtil
import okhttp3.Interceptor
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.Response
import java.io.IOException
import java.io.UnsupportedEncodingException
import java.net.URLEncoder
import java.text.MessageFormat

/**
 * Manages common network request functionality.
 */
open class OkHttpRequestHandler {

    /**
     * Resolved on first use, so constructing the handler does not touch the injection graph.
     */
    private val sessionPreferences: SessionValuesDataSource by lazy { InjectionCore.provideSessionValuesDataSource() }

    private val remoteConfig: RemoteConfigDataSource by lazy { InjectionCore.provideRemoteConfigDataSource() }


    /**
     * One logger and one header interceptor are shared by every call this handler makes.
     */
    private val networkLogger = OkHttpNetworkRequestLogger()

    private val customRequestHeaderInterceptor = CustomRequestHeaderInterceptor()

    // The application context, for looking up resources with.
    private val context: Context? = LocationAwareApplication.context

    /**
     * Executes a HTTP GET request.

     * @param url        The URL endpoint to reach
     * *
     * @param httpParams The query params
     * *
     * @throws IOException
     * *
     */
    @Throws(IOException::class, HttpResponseException::class)
    @JvmOverloads
    fun doGet(url: String, httpParams: Map<String, String>? = null): Response? {

        // A non-null but empty map still adds a trailing "?", giving "url?".
        val requestUrl = if (httpParams != null) url + "?" + formatQuery(httpParams) else url

        val request = Request.Builder()
                .tag(TAG)
                .url(requestUrl)
                .get()
                .build()

        // The full URL, query included, is passed as the request identifier.
        return execute(request, requestUrl)
    }

    @Throws(IOException::class)
    fun isVersionCompatible(context: Context): Boolean {
        val versionResponse = checkWebVersion()
        // Marked as checked before the body is read, so an empty body, a parse failure or an
        // incompatible version still count as checked.
        sessionPreferences.isWebVersionChecked = true

        // Get the web version response from the response object.
        val responseBody = versionResponse.body() ?: return false

        // Get the version model from the response body.
        val webVersion = GsonUtil.fromJson(responseBody.string(), VersionModel::class.java)
        // A body that Gson parses to null counts as incompatible. The response status is not
        // checked here.
        return webVersion != null && isVersionCompatible(context, webVersion)

    }

    private fun isVersionCompatible(context: Context, webVersion: VersionModel): Boolean {

        // Get the version model of the installed app.
        var mobileVersion: VersionModel? = null
        try {
            mobileVersion = VersionModel.convertToVersionModel(DeviceManager.getAppVersion(context))
        } catch (e: IndexOutOfBoundsException) {
            Logger.e(TAG, "Error while parsing mobile version " + e.message)
        } catch (e: NumberFormatException) {
            Logger.e(TAG, "Error while parsing mobile version " + e.message)
        }

        // Only major numbers are compared: app 2.5 against server 2.9 passes, 3.0 against 2.9
        // fails. An unparsable app version yields false.
        return mobileVersion != null && mobileVersion.major == webVersion.major
    }

    /**
     * Reaches out to the web server to check for its version.

     * @throws IOException
     */
    @Throws(IOException::class)
    private fun checkWebVersion(): Response {
        // Resolves to the base URL followed by "/api/version".
        val requestUrl = sessionPreferences.baseUrl + API_PREFIX + "version"

        val request = Request.Builder()
                .tag(TAG)
                .url(requestUrl)
                .get()
                .build()

        return doRequest(request)
    }

    /**
     * Triggers the xsrf token request and storing of the token in the data store

     * @throws IOException
     */
    @Throws(IOException::class, HttpResponseException::class)
    fun requestForAntiForgeryToken() {
        val durationCalculator = DurationCalculator()
        durationCalculator.start()

        // Any code above 200 throws HttpResponseException. The identifier is empty because this
        // call has no request body to report.
        doGetXsrfToken().use { checkResponseStatus(it, "") }

        Logger.d(TAG, "XSRF requested and stored in " + durationCalculator.end().formattedTime)
    }


    /**
     * Executes a one final verification to grab the XSRF-TOKEN token from Cookies
     * @throws IOException
     * *
     */
    @Throws(IOException::class)
    private fun doGetXsrfToken(): Response {
        // Resolves to the base URL followed by "/api/auth/xsrf-token".
        val requestUrl = sessionPreferences.baseUrl + LOGIN_URL + "/xsrf-token"
        val request = Request.Builder()
                .tag(TAG)
                .url(requestUrl)
                .get()
                .build()

        return doRequest(request)
    }

    /**
     * Executes the given request.

     * @param request  The request
     * *
     * @param requestJson Identifies the request; not used by this implementation
     * *
     * @throws IOException In case of HTTP call failure
     * *
     */
    @Throws(IOException::class, HttpResponseException::class)
    open fun execute(request: Request, requestJson: String): Response? {

        // Subclasses may override this to use the identifier. This implementation ignores it.
        return doRequest(request)
    }


    /**
     * Executes a generic request call.

     * @param request The request to execute, either GET or POST
     * *
     * @return OkHttp Response object containing the HTML, response code, etc.
     * *
     * @throws IOException
     */
    @Throws(IOException::class)
    internal fun doRequest(request: Request): Response {

        // Execute the request.
        return OkHttClientFactory.getInstance(remoteConfig).getOkHttpClient(
                OkHttClientFactory.RequestType.LOW_LATENCY_REQUEST,
                interceptors = mutableListOf<Interceptor>(networkLogger, customRequestHeaderInterceptor)
                ).newCall(request).execute()
    }

    /**
     * A null base URL throws a plain Exception, not an IOException. The client is built inline
     * with the same interceptors as doRequest.
     */
    @Throws(IOException::class)
    fun doLogin(loginModel: LoginModel): Response {
        // Build up the URL
        val url = sessionPreferences.baseUrl ?: throw Exception("Missing URL")

        // Build up the request parameters
        val json = GsonUtil.toJson(loginModel, LoginModel::class.java)

        // When making a POST request that uses JSON, the body of the request should be of the following
        // media type JSON format and contain the JSON-formatted content.
        val body = RequestBody.create(NetworkUtil.MEDIA_TYPE_JSON, json!!)
        val request = Request.Builder()
                .tag(TAG)
                .url(NetworkUtil.formatUrl(url, LOGIN_URL))
                .post(body)
                .build()

        // Logger first, then the header interceptor, the same order as doRequest.
        val interceptors = mutableListOf<Interceptor>(networkLogger, customRequestHeaderInterceptor)
        return OkHttClientFactory.getInstance(remoteConfig).getOkHttpClient(
                OkHttClientFactory.RequestType.LOW_LATENCY_REQUEST,
                interceptors = interceptors
                ).newCall(request).execute()
    }

    /**
     * On failure the body is read and consumed, so it cannot be read again. The application
     * context must be set by then.
     */
    @Throws(IOException::class)
    fun checkResponseStatus(response: Response, requestJson: String) {
        // Start the response processing performance timer.
        val durationCalculator = DurationCalculator()
        durationCalculator.start()

        // Check for any errors thrown by the operation.
        val responseCode = response.code()
        // Among 2xx codes only 200 passes. 201, 204 and redirects throw, and codes below 200 pass.
        if (responseCode > 200) {
            var errorMessage: String? = response.body()!!.string()
            if (TextUtils.isEmpty(errorMessage)) {
                errorMessage = context!!.getString(R.string.error_unknown)
                Logger.e(TAG, "Error response has no content")
            } else {
                try {
                    // Only a JSON error body carries a message to show.
                    errorMessage = if (NetworkUtil.isContentJson(response)) {
                        // The message comes from the JSON error model.
                        GsonUtil.fromJson(errorMessage!!, ErrorResponseViewModel::class.java)!!.message
                    } else {
                        // A non-empty body that is not JSON still ends up thrown as "Unknown
                        // Error".
                        null
                    }
                } catch (e: Exception) {
                    // Keep the raw body only if it is short.
                    if (errorMessage!!.length >= 115) {
                        // A body of 114 characters is kept. At 115 the message falls back to
                        // "Unknown Error".
                        errorMessage = null
                    }
                }
            }

            // Log off the request result status and response.
            val errorResponseMessage = MessageFormat.format(
                    context!!.resources.getString(R.string.logger_http_request_failure),
                    responseCode,
                    DeviceManager.isConnectedToWifi(context),
                    requestJson,
                    errorMessage)

            Logger.e(TAG, errorResponseMessage)
            // The duration is logged here as well, because the throw below skips the final log.
            Logger.d(TAG, "Checked response in " + durationCalculator.end().formattedTime)

            // Throw the error with a non-null message.
            throw HttpResponseException(responseCode, null, errorMessage ?: "Unknown Error")
        }
        Logger.d(TAG, "Checked response in " + durationCalculator.end().formattedTime)
    }

    /**
     * Encodes the given HTTP query parameters as a URL-encoded string.

     * @param queryParams The query parameters
     * *
     * @return The encoded string
     * *
     * @throws IOException
     */
    @Throws(IOException::class)
    private fun formatQuery(queryParams: Map<String, String>): String {
        // Values are already encoded by getEncodedData. This pass encodes the whole string again,
        // keys included, and the replacements restore the separators. For {"q": "a b"}: "q=a+b"
        // becomes "q%3Da%2Bb", then "q=a+b" again.
        val encodedQuery = URLEncoder.encode(getEncodedData(queryParams), NetworkUtil.ENCODING_DEFAULT)

        // Replace the "%3D" back into "=", "%26" into "&", "%2B" into "+", then "%25" into "%"
        return encodedQuery.replace("%3D", "=").replace("%26", "&").replace("%2B", "+").replace("%25", "%")
    }

    private fun getEncodedData(data: Map<String, String>): String {
        // Pairs are joined with "&" in the map's iteration order.
        val sb = StringBuilder()
        for (key in data.keys) {
            var value: String? = null
            try {
                value = URLEncoder.encode(data[key] as String?, "UTF-8")
            } catch (e: UnsupportedEncodingException) {
                // Java always supports UTF-8, so this branch is not expected to run.
                Logger.e(TAG, e.toString())
            }

            if (sb.isNotEmpty()) {
                sb.append("&")
            }
            sb.append(key).append("=").append(value)
        }
        return sb.toString()
    }

    companion object {
        private val TAG = "OkHttpRequestHandler"

        val API_PREFIX = "/api/"
        /**
         * Evaluates to "/api/auth". The xsrf-token path extends it.
         */
        val LOGIN_URL = API_PREFIX + "auth"
    }
}

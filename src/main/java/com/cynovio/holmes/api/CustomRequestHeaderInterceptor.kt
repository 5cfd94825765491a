/*
 * Adds fixed Connection and platform headers to every request and, when the cookie jar holds an
 * XSRF-TOKEN cookie for the home URL derived from the session's base URL, copies its URL-decoded
 * value into the X-XSRF-TOKEN header. The cookie is read from the same PersistentCookieJar
 * singleton that OkHttClientFactory installs on cookie-enabled clients, so the header carries
 * whatever value the server last stored there.
 */
package com.cynovio.holmes.api

import com.cynovio.holmes.api.request.PersistentCookieJar
import com.cynovio.holmes.data.source.SessionValuesDataSource
import com.cynovio.holmes.data.source.local.SessionLocalDataSource
import com.cynovio.holmes.presentation.LocationAwareApplication
import com.cynovio.holmes.util.NetworkUtil
import java.net.URLDecoder
import okhttp3.Cookie
import okhttp3.Interceptor
import okhttp3.Response

class CustomRequestHeaderInterceptor :
    Interceptor {

    /**
     * Looked up once, when the interceptor is constructed.
     */
    private val dataSource: SessionValuesDataSource =
        SessionLocalDataSource.getInstance(LocationAwareApplication.context)

    override fun intercept(chain: Interceptor.Chain): Response {

        val original = chain.request()
        val requestBuilder = original.newBuilder()
            .header("Connection", "close")
            .header("platform", "android")

        // With no cookie the header is simply left off.
        getXsrfToken()?.let { requestBuilder.header(X_XSRF_TOKEN, it) }

        return chain.proceed(requestBuilder.build())
    }

    private fun getXsrfToken(): String? {
        val baseUrl = dataSource.baseUrl
        val homeUrl = NetworkUtil.getUrl(baseUrl)
        var xsrfToken: String? = null

        if (homeUrl == null)
            return xsrfToken

        val cookies = PersistentCookieJar.instance.getCookies(homeUrl)
        val xsrfTokenCookie: Cookie? = cookies.find {
            it.name() == XSRF_TOKEN
        }
        xsrfTokenCookie?.value()?.let {
            xsrfToken = URLDecoder.decode(it, NetworkUtil.ENCODING_DEFAULT)
        }

        return xsrfToken
    }

    companion object {
        private const val X_XSRF_TOKEN = "X-XSRF-TOKEN"
        private const val XSRF_TOKEN = "XSRF-TOKEN"
    }
}

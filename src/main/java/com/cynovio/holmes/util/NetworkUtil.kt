/*
 * Collects stateless helpers for building request URLs, parsing and trimming URL strings, checking
 * a response's JSON content type, and turning cookies into one header-style string.
 */
package com.cynovio.holmes.util

import android.text.TextUtils

import com.cynovio.holmes.commons.logs.Logger

import java.net.MalformedURLException
import java.net.URL
import java.text.MessageFormat

import okhttp3.Cookie
import okhttp3.HttpUrl
import okhttp3.MediaType
import okhttp3.Response

object NetworkUtil {

    private val TAG = "NetworkUtil"

    val ENCODING_DEFAULT = "UTF-8"
    val MEDIA_TYPE_JPEG = "image/jpeg"
    var MEDIA_TYPE_JSON: MediaType? = MediaType.parse("application/json; charset=utf-8")

    /**
     * MessageFormat fills the numbered placeholders before the base is prepended, so
     * "/api/attachment/{0}" with "7" yields baseUrl + "/api/attachment/7".
     */
    fun formatUrl(baseUrl: String, apiUrl: String, vararg arguments: String): String {
        val url = MessageFormat.format(apiUrl, *arguments)
        return baseUrl + url
    }

    /**
     * Returns null for null, blank or malformed input; only a malformed URL is logged.
     */
    fun getUrl(stringUrl: String?): HttpUrl? {
        var url: HttpUrl? = null
        if (stringUrl != null && !stringUrl.isBlank()) {
            try {
                url = HttpUrl.get(URL(stringUrl))
            } catch (e: MalformedURLException) {
                Logger.w(TAG, "Malformed URL $stringUrl")
            }

        }

        return url
    }

    fun cleanBaseUrl(baseUrl: String): String {
        var baseUrl = baseUrl

        if (!TextUtils.isEmpty(baseUrl) && baseUrl.endsWith("/")) {
            baseUrl = baseUrl.substring(0, baseUrl.length - 1)
        }
        return baseUrl
    }

    /**
     * Compares the exact header text, so a plain "application/json" header returns false.
     */
    fun isContentJson(response: Response): Boolean {
        val contentType = response.header("Content-type")
        return MEDIA_TYPE_JSON!!.toString() == contentType
    }

    /**
     * Gives "a=1;b=2;" for two cookies, with a trailing semicolon; an empty list gives "".
     */
    fun getCookiesToString(cookies: List<Cookie>): String {
        val sb = StringBuilder()
        for (cookie in cookies) {
            sb.append(cookie.name())
            sb.append("=")
            sb.append(cookie.value())
            sb.append(";")
        }
        return sb.toString()
    }
}

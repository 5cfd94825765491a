/*
 * Persists cookies as name–value pairs in a preference file per key and rebuilds them for a host.
 * saveCookies, getCookies and clearCookies all reach the same file through formatPrefName, so one
 * key maps to one cookie set.
 */
package com.cynovio.holmes.util.pref

import com.cynovio.holmes.commons.util.HolmesPreferences
import com.cynovio.holmes.presentation.LocationAwareApplication
import okhttp3.Cookie

class CookieRepository : HolmesPreferences(LocationAwareApplication.context) {

    fun saveCookies(key: String, cookies: List<Cookie>) {
        cookies.forEach {
            saveStringPreference(formatPrefName(key), it.name(), it.value())
        }

    }

    fun getCookies(key: String, host: String): List<Cookie> {
        val cookies: MutableList<Cookie> = ArrayList()
        // Only name and value are stored, so each rebuilt cookie takes the given host as its
        // domain and builder defaults for everything else.
        val cookieMap = getSharedPreferences(formatPrefName(key)).all
        for ((cookieName, cookieValue) in cookieMap) {
            val cookie = Cookie.Builder()
                    .domain(host)
                    .name(cookieName)
                    .value(cookieValue as String)
                    .build()
            cookies.add(cookie)
        }
        return cookies
    }

    fun clearCookies(key: String) {
        getEditor(formatPrefName(key)).clear().commit()
    }

    private fun formatPrefName(key: String) : String {
        return (PREFIX + key)
    }

    companion object {
        private const val PREFIX = "Cookie_"
    }
}

package com.cynovio.holmes.api.request

import android.text.TextUtils
import com.cynovio.holmes.commons.logs.DurationCalculator
import com.cynovio.holmes.commons.logs.Logger
import com.cynovio.holmes.commons.util.collection.CollectionUtil
import com.cynovio.holmes.util.pref.CookieRepository
import okhttp3.Cookie
import okhttp3.CookieJar
import okhttp3.HttpUrl

/**
 * Cookies are kept per host:port in memory and also handed to CookieRepository. One shared
 * instance.
 */
class PersistentCookieJar private constructor(): CookieJar {

	private val cookieCache = HashMap<String, MutableList<Cookie>>()
	private val repository = CookieRepository()

	companion object {
		private const val TAG = "PersistentCookieJar"
		val instance: PersistentCookieJar = PersistentCookieJar()
	}

	override fun loadForRequest(url: HttpUrl): List<Cookie> = getCookies(url)

	@Synchronized
	override fun saveFromResponse(url: HttpUrl, newCookies: List<Cookie>) {
		// A response carrying exactly one cookie with an empty value is dropped whole, so the
		// cache and repository stay unchanged. Larger batches keep empty values.
		if(newCookies.size == 1) {
			val first: Cookie = CollectionUtil.getFirst(newCookies)!!
			if(TextUtils.isEmpty(first.value())) {
				Logger.w(TAG, "Web is returning a response cookie with no value")
				return
			}
		}
		val urlId: String = getUrlIdentifier(url)
		var cachedCookies: MutableList<Cookie>? = cookieCache[urlId]
		if(cachedCookies === null) {
			// Starts from the stored cookies, so those from before a restart are still sent.
			cachedCookies = repository.getCookies(urlId, url.host()).toMutableList()
			cookieCache[urlId] = cachedCookies
		}
		for(cookie in newCookies) {
			// replace a cached cookie with the same name, otherwise append
			val i = cachedCookies.indexOfFirst { it.name() == cookie.name() }
			if(i != -1) {
				cachedCookies[i] = cookie
			} else {
				cachedCookies.add(cookie)
			}
		}
		// Only the new batch is passed on, not the merged cached list.
		repository.saveCookies(urlId, newCookies)
		Logger.d(TAG, "Saved cookies for: $urlId, size: ${newCookies.size}")
	}

	@Synchronized
	fun getCookies(url: HttpUrl): List<Cookie> {
		val urlId: String = getUrlIdentifier(url)
		var cookies: List<Cookie>? = cookieCache[urlId]
		// An empty cached list counts as a miss too, so the repository is asked. What it gives is
		// cached, so that clearCookies also clears the stored cookies of this host.
		if (cookies === null || cookies.isEmpty()) {
			cookies = repository.getCookies(urlId, url.host())
			cookieCache[urlId] = cookies.toMutableList()
		}
		// A copy, so requests on other threads never iterate the list while it changes.
		return cookies.toList()
	}

	@Synchronized
	fun clearCookies() {
		val stopWatch = DurationCalculator()
		stopWatch.start()
		// Only keys already in the in-memory cache are passed to the repository.
		for(key in cookieCache.keys) {
			repository.clearCookies(key)
		}
		cookieCache.clear()
	}

	private fun getUrlIdentifier(url: HttpUrl): String = "${url.host()}:${url.port()}"

}

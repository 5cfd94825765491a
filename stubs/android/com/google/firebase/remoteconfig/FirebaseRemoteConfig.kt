// Stand-in for Firebase Remote Config before 21.x (the only served version lacks setDefaults(xml)
// and activateFetched), used by FirebaseRemoteConfigDataSource. There is no Remote Config backend:
// values come from the defaults set from an XML resource (<defaultsMap><entry><key/><value/>),
// a fetch fails and leaves them in force, and getters fall back to the library's static defaults
// ("", 0, false) for keys the defaults lack.
package com.google.firebase.remoteconfig

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.firebase.FirebaseApp
import org.xmlpull.v1.XmlPullParser
import java.util.concurrent.ConcurrentHashMap

class FirebaseRemoteConfig private constructor() {

    @Volatile
    private var defaults: Map<String, String> = emptyMap()

    val info = FirebaseRemoteConfigInfo()

    /**
     * Replaces the defaults with the entries of the XML resource.
     */
    fun setDefaults(resourceId: Int) {
        val entries = ConcurrentHashMap<String, String>()
        val parser = FirebaseApp.getInstance().applicationContext.resources.getXml(resourceId)
        try {
            var tag: String? = null
            var key: String? = null
            var value: String? = null
            var event = parser.eventType
            while (event != XmlPullParser.END_DOCUMENT) {
                when (event) {
                    XmlPullParser.START_TAG -> tag = parser.name
                    XmlPullParser.TEXT -> when (tag) {
                        "key" -> key = parser.text
                        "value" -> value = parser.text
                    }
                    XmlPullParser.END_TAG -> {
                        if (parser.name == "entry") {
                            if (key != null && value != null) entries[key] = value
                            key = null
                            value = null
                        }
                        tag = null
                    }
                }
                event = parser.next()
            }
        } finally {
            parser.close()
        }
        defaults = entries
    }

    /**
     * Replaces the defaults with the given key/value pairs (values as their string form).
     */
    fun setDefaults(defaults: Map<String, Any>) {
        this.defaults = defaults.mapValues { it.value.toString() }
    }

    /**
     * Fails: this build has no Remote Config server to fetch from.
     */
    fun fetch(cacheExpirationSeconds: Long): Task<Void> {
        info.lastFetchStatus = LAST_FETCH_STATUS_FAILURE
        return Tasks.forException(Exception("No Remote Config server to fetch from"))
    }

    /**
     * Returns whether fetched values were activated; no fetch ever brings any.
     */
    fun activateFetched(): Boolean = false

    fun getString(key: String): String = defaults[key] ?: ""

    fun getLong(key: String): Long = defaults[key]?.trim()?.toLongOrNull() ?: 0L

    fun getBoolean(key: String): Boolean = defaults[key]?.trim()?.toLowerCase()?.let { TRUE_VALUES.contains(it) } ?: false

    companion object {
        const val LAST_FETCH_STATUS_SUCCESS = -1
        const val LAST_FETCH_STATUS_NO_FETCH_YET = 0
        const val LAST_FETCH_STATUS_FAILURE = 1
        const val LAST_FETCH_STATUS_THROTTLED = 2

        private val TRUE_VALUES = setOf("1", "true", "t", "yes", "y", "on")
        private val instance = FirebaseRemoteConfig()

        @JvmStatic
        fun getInstance(): FirebaseRemoteConfig = instance
    }
}

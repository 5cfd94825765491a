package com.cynovio.holmes.commons.util

import android.content.Context
import android.net.ConnectivityManager

/**
 * Network state as the connectivity service reports it. [initialize] must run first (the
 * application and the connectivity receiver call it); before that no network is reported.
 */
object HttpUtil {

    private const val HTTPS_SCHEME = "https"

    private var connectivityManager: ConnectivityManager? = null

    fun initialize(context: Context) {
        connectivityManager = context.applicationContext
                .getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager?
    }

    @get:JvmName("networkAvailable")
    val isNetworkAvailable: Boolean
        get() = isNetworkAvailable()

    fun isNetworkAvailable(): Boolean {
        val networkInfo = connectivityManager?.activeNetworkInfo
        return networkInfo != null && networkInfo.isConnected
    }

    fun isUsingHttps(url: String?): Boolean {
        return url != null && url.trim().startsWith("$HTTPS_SCHEME://", ignoreCase = true)
    }
}

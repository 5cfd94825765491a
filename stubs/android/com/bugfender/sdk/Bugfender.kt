// Stand-in for Bugfender (com.bugfender.sdk.Bugfender; the served 0.8.4 lacks
// enableCrashReporting), used by BugfenderLogger. There is no Bugfender service to send to: after
// init, log lines and issues go to logcat when init asked for printing to logcat, and nothing is
// stored or sent.
package com.bugfender.sdk

import android.content.Context
import android.util.Log
import java.net.URL

object Bugfender {

    @Volatile
    private var printToLogcat = false

    @JvmStatic
    fun init(context: Context, appKey: String?, printToLogcat: Boolean) {
        this.printToLogcat = printToLogcat
    }

    @JvmStatic
    fun setMaximumLocalStorageSize(bytes: Long) {
    }

    @JvmStatic
    fun enableCrashReporting() {
    }

    @JvmStatic
    fun setDeviceString(key: String, value: String?) {
    }

    @JvmStatic
    fun d(tag: String, text: String) {
        if (printToLogcat) Log.d(tag, text)
    }

    @JvmStatic
    fun i(tag: String, text: String) {
        if (printToLogcat) Log.i(tag, text)
    }

    @JvmStatic
    fun w(tag: String, text: String) {
        if (printToLogcat) Log.w(tag, text)
    }

    @JvmStatic
    fun e(tag: String, text: String) {
        if (printToLogcat) Log.e(tag, text)
    }

    /**
     * Returns the issue's web address, null here since nothing is sent.
     */
    @JvmStatic
    fun sendIssue(title: String, text: String): URL? {
        if (printToLogcat) Log.e(title, text)
        return null
    }
}

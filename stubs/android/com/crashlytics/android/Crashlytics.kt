// Stand-in for Crashlytics (com.crashlytics.android.Crashlytics), used by CrashlyticsLogger and
// MPowerApplication. There is no crash-report service: once Fabric.with has registered the kit,
// log lines and non-fatal exceptions go to logcat; custom keys only travel with crash reports,
// so they are dropped. Before registration every call is ignored, as the library does.
package com.crashlytics.android

import android.util.Log
import io.fabric.sdk.android.Fabric
import io.fabric.sdk.android.Kit

class Crashlytics : Kit<Void>() {

    companion object {
        private const val TAG = "Crashlytics"

        @JvmStatic
        fun getInstance(): Crashlytics? = Fabric.getKit(Crashlytics::class.java)

        @JvmStatic
        fun setString(key: String, value: String?) {
        }

        @JvmStatic
        fun log(priority: Int, tag: String?, msg: String?) {
            if (getInstance() != null) Log.println(priority, tag ?: TAG, msg ?: "")
        }

        @JvmStatic
        fun logException(throwable: Throwable?) {
            if (getInstance() != null && throwable != null) Log.w(TAG, "Non-fatal exception", throwable)
        }
    }
}

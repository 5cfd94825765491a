// Stand-in for Firebase's com.google.firebase.iid.FirebaseInstanceId, used by TokenService. With no
// Firebase backend the push token is made on the device (a random id kept in shared preferences);
// when it is first made, the INSTANCE_ID_EVENT is sent to the app's FirebaseInstanceIdService, as
// the library does after registering.
package com.google.firebase.iid

import android.content.Context
import android.content.Intent
import com.google.firebase.FirebaseApp
import java.util.UUID

class FirebaseInstanceId private constructor(private val app: FirebaseApp) {

    private val preferences
        get() = app.applicationContext.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)

    /**
     * The current push token, or null before one is made.
     */
    val token: String?
        get() = preferences.getString(KEY_TOKEN, null)

    internal fun ensureToken() {
        synchronized(FirebaseInstanceId::class.java) {
            if (token != null) return
            preferences.edit().putString(KEY_TOKEN, UUID.randomUUID().toString() + ":" + UUID.randomUUID().toString()).commit()
        }
        val context = app.applicationContext
        context.startService(Intent(FirebaseInstanceIdService.ACTION_TOKEN_REFRESH).setPackage(context.packageName))
    }

    companion object {
        private const val PREFERENCES = "com.google.android.gms.appid"
        private const val KEY_TOKEN = "token"

        @JvmStatic
        fun getInstance(): FirebaseInstanceId = getInstance(FirebaseApp.getInstance())

        @JvmStatic
        fun getInstance(app: FirebaseApp): FirebaseInstanceId = FirebaseInstanceId(app)
    }
}

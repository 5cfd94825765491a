// Stand-in for Firebase's com.google.firebase.FirebaseApp (the served firebase-common is AndroidX),
// used by MPowerApplication. It holds the application context for the other Firebase stand-ins and,
// like the instance-id component, makes sure this install has a push token.
package com.google.firebase

import android.content.Context
import com.google.firebase.iid.FirebaseInstanceId

class FirebaseApp private constructor(val applicationContext: Context) {

    companion object {
        private var defaultApp: FirebaseApp? = null

        /**
         * A process has one application, so a call with another application context (a new
         * Robolectric test application) replaces the default app.
         */
        @JvmStatic
        fun initializeApp(context: Context): FirebaseApp? {
            val app = synchronized(this) {
                val applicationContext = context.applicationContext ?: context
                val current = defaultApp
                if (current != null && current.applicationContext === applicationContext) return current
                FirebaseApp(applicationContext).also { defaultApp = it }
            }
            FirebaseInstanceId.getInstance(app).ensureToken()
            return app
        }

        @JvmStatic
        fun getInstance(): FirebaseApp = synchronized(this) {
            defaultApp ?: throw IllegalStateException("Default FirebaseApp is not initialized in this process. " +
                    "Make sure to call FirebaseApp.initializeApp(Context) first.")
        }
    }
}

/*
 * Handles geofencing event intents on IntentService's background thread and turns an exit
 * transition into a USER_EXIT broadcast. Events that carry an error are logged and dropped, and
 * all other transitions are ignored without logging.
 */
package com.cynovio.holmes.location.service

import android.app.IntentService
import android.content.Intent
import com.cynovio.holmes.commons.logs.Logger
import com.google.android.gms.location.Geofence
import com.google.android.gms.location.GeofencingEvent

class GeofenceTransitionIntentService : IntentService(GeofenceTransitionIntentService::class.java.name) {

    override fun onHandleIntent(intent: Intent?) {
        val geofencingEvent = GeofencingEvent.fromIntent(intent)
        if (geofencingEvent.hasError()) {
            Logger.w(TAG, "Geofencing has error")
            return
        }

        val transition = geofencingEvent.geofenceTransition
        if (Geofence.GEOFENCE_TRANSITION_EXIT == transition) {
            Logger.i(TAG, "Geofence exit triggered")
            sendBroadcast(Intent(USER_EXIT))
        }
    }

    companion object {
        private const val TAG = "GeofenceTransitionIntentService"
        /**
         * Action of the broadcast sent on geofence exit; receivers must filter on this exact
         * string.
         */
        val USER_EXIT = "com.cynovio.holmes.USER_EXIT"
    }
}

/*
 * Receives FCM token refresh callbacks and stores the new registration token in the local session
 * data source.
 */
package com.cynovio.holmes.service.fcm

import com.cynovio.holmes.commons.logs.Logger
import com.cynovio.holmes.data.source.local.SessionLocalDataSource
import com.google.firebase.iid.FirebaseInstanceId
import com.google.firebase.iid.FirebaseInstanceIdService

class TokenService : FirebaseInstanceIdService() {
    override fun onTokenRefresh() {
        val refreshedToken = FirebaseInstanceId.getInstance().token
        Logger.i(TAG, "Device Registered To FCM.")

        saveRegistrationToken(refreshedToken)
    }

    private fun saveRegistrationToken(token: String?) {
        // A null token leaves the previously stored registration id unchanged.
        if (token != null) {
            SessionLocalDataSource.getInstance().fcmRegistrationId = token
        }
    }

    companion object {
        var TAG = TokenService::class.java.name
    }
}

package com.cynovio.holmes.presentation

import android.content.Intent

/**
* Notifies the UI that the user needs to be logged out of the system.
*/
object LogoutBroadcaster {

    private const val EXTRA_CAUSE_UNAUTHORIZED = "com.cynovio.holmes.EXTRA_CAUSE_UNAUTHORIZED"

    /**
     * The action that is set on the Intent that is broadcast when the user needs logged out of the system.
     */
    const val ACTION = "com.cynovio.holmes.LOGOUT"

    /**
     * The trigger is optional, and null is stored as the extra when no cause is given.
     */
    fun broadcastLogout(logoutTrigger : LogoutEvent.Trigger? = null) {
        val intent = Intent(ACTION)
        intent.putExtra(EXTRA_CAUSE_UNAUTHORIZED, logoutTrigger)
        LocationAwareApplication.contextApp.sendBroadcast(intent)
    }

    fun getTrigger(intent: Intent): LogoutEvent.Trigger? {
        // Returns null when the intent has no trigger extra. The enum travels as a Serializable.
        return intent.getSerializableExtra(EXTRA_CAUSE_UNAUTHORIZED) as LogoutEvent.Trigger?
    }
}

package com.cynovio.holmes.commons.ui.activity

import android.app.Activity

/**
 * Told when a user session starts and when it ends (times out) while an activity is shown.
 */
interface SessionCallback {

    fun onStartSession()

    fun onEndSession(activity: Activity)
}

/*
 * Ends a session after a period with no activity resumes: startSession starts a countdown, each
 * resume restarts it, and when it runs out the inner timer ends the session and passes the last
 * created activity to the callback. The expired flag, the timer and currentActivity are shared by
 * the handler and its inner timer.
 */
package com.cynovio.holmes.commons.ui.activity

import android.app.Activity
import android.app.Application
import android.os.Bundle
import android.os.CountDownTimer

class ActivityBaseSessionHandler(
    private val callback: SessionCallback?,
    private val timeOutInMillis: Long
) : Application.ActivityLifecycleCallbacks,
    SessionHandler {
    // the number of millis in a second
    private val SECOND: Long = 1000

    // Current activity
    private var currentActivity: Activity? = null

    // tells whether the session has expired or not
    private var isSessionExpired = true

    // a counter to keep track of the session time
    private var sessionTimer: SessionTimer? = null

    override fun setSessionExpired(isSessionExpired: Boolean) {
        this.isSessionExpired = isSessionExpired
    }

    override fun isSessionExpired(): Boolean {
        // A missing timer counts as expired, so before startSession or after endSession this
        // reports true even if the flag was set false.
        return isSessionExpired || sessionTimer == null
    }

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
        currentActivity = activity
    }

    override fun onActivityResumed(activity: Activity) {
        // Without a running session a resume does nothing; the expired branch is only reached when
        // the flag was set true while a timer still exists.
        if (sessionTimer == null) {
            return
        }

        if (isSessionExpired()) {
            this.endSession()
            if (callback != null && this.currentActivity != null) {
                callback.onEndSession(this.currentActivity!!)
            }
        } else {
            // Restarting gives the full timeout again, e.g. with 300000 ms, a resume at 200000 ms
            // moves the end to 300000 ms after that resume.
            sessionTimer?.restart()
        }
    }

    override fun onActivityPaused(activity: Activity) {}

    override fun onActivityStopped(activity: Activity) {}

    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle?) {}

    override fun onActivityDestroyed(activity: Activity) {}
    override fun onActivityStarted(activity: Activity) {}


    override fun startSession() {
        sessionTimer?.cancel()
        sessionTimer = SessionTimer(timeOutInMillis)
        sessionTimer?.start()
        // Cleared here, so the end callback only fires if an activity is created after the session
        // starts.
        currentActivity = null
        setSessionExpired(false)
        callback?.onStartSession()
    }

    override fun endSession() {
        setSessionExpired(true)
        sessionTimer?.cancel()
        sessionTimer = null
    }

    override fun restart() {
        setSessionExpired(false)
        if (sessionTimer == null) {
            sessionTimer = SessionTimer(timeOutInMillis)
            sessionTimer?.start()
        } else {
            sessionTimer?.restart()
        }
    }

    /**
     * countdown timer that ends the session and notifies the callback when it runs out
     */
    inner class SessionTimer(millisInFuture: Long) : CountDownTimer(millisInFuture, SECOND) {

        override fun onTick(millisUntilFinished: Long) {
        }

        override fun onFinish() {
            endSession()
            if (currentActivity != null) {
                callback?.onEndSession(currentActivity!!)
            }
        }

        fun restart() {
            super.cancel()
            super.start()
        }

    }
}

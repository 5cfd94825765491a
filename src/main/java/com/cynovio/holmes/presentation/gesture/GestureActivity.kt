/*
 * Base activity that passes every touch to a gesture detector whose listener is the activity
 * itself. onCreate stores the activity as context and then builds the detector, so touches that
 * arrive before that reach no detector. Most gesture callbacks only report the event as handled.
 * Double tap is the one that acts, and only when isSecuredPage is false: it calls sendLogs.
 * sendLogs takes the last FileLogger in Logger.allLoggers, gathers device information plus session
 * and remote-config values from InjectionCore, and hands the log files and these values to
 * LogsSender.
 */
package com.cynovio.holmes.presentation.gesture

import android.app.Activity
import android.content.Context
import android.os.Bundle
import android.support.v4.view.GestureDetectorCompat
import android.support.v7.app.AppCompatActivity
import android.view.GestureDetector
import android.view.MotionEvent

import com.cynovio.holmes.R
import com.cynovio.holmes.commons.logs.FileLogger
import com.cynovio.holmes.commons.logs.Logger
import com.cynovio.holmes.commons.logs.LogsSender
import com.cynovio.holmes.util.DeviceInformation
import com.cynovio.holmes.util.InjectionCore

/**
 * With the default of true, double tap does nothing, so only subclasses that pass false can send
 * logs this way.
 */
abstract class GestureActivity(val isSecuredPage: Boolean = true) : AppCompatActivity(),
        GestureDetector.OnGestureListener, GestureDetector.OnDoubleTapListener {
    private var context: Context? = null
    private var gestureDetector: GestureDetectorCompat? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        context = this
        initGestureDetector()
    }

    /**
     * super runs first so views still get the touch, but its return value is dropped; the result
     * is the detector's verdict, or false before the detector exists.
     */
    override fun dispatchTouchEvent(ev: MotionEvent?): Boolean {
        super.dispatchTouchEvent(ev)
        return gestureDetector?.onTouchEvent(ev) ?: false
    }

    override fun onTouchEvent(event: MotionEvent?): Boolean {
        if (null != event) {
            gestureDetector?.onTouchEvent(event)
        }

        return super.onTouchEvent(event)
    }

    /**
     * Returning false on a secured page tells the detector the double tap was not handled.
     */
    override fun onDoubleTap(event: MotionEvent?): Boolean {
        if (isSecuredPage) return false

        sendLogs()
        return true
    }


    /**
     * Returns silently when Logger.allLoggers holds no FileLogger; a FileLogger whose logFile is
     * null makes the !! throw.
     */
    fun sendLogs() {
        val fileLogger =
                Logger.allLoggers.lastOrNull { it is FileLogger } as? FileLogger ?: return
        val deviceInformation = DeviceInformation(
                InjectionCore.provideSessionValuesDataSource(),
                InjectionCore.provideRemoteConfigDataSource(),
                getString(R.string.app_name)
        ).getDeviceInformation(this)

        // The same device information is also written to the log at debug level before the send.
        Logger.d(TAG, deviceInformation)

        val logsSender = LogsSender

        val sessionData = InjectionCore.provideSessionValuesDataSource()
        val remoteConfig = InjectionCore.provideRemoteConfigDataSource()

        logsSender.sendLogs(
                (context as Activity?)!!,
                fileLogger.logFile!!,
                fileLogger.tmpLogFile,
                context!!.getString(R.string.file_provider_authority),
                sessionData.agentName,
                deviceInformation,
                remoteConfig.supportEmail,
                remoteConfig.diagnosticsKey
        )
    }

    override fun onDoubleTapEvent(event: MotionEvent?): Boolean {
        return true
    }

    override fun onSingleTapConfirmed(event: MotionEvent?): Boolean {
        return true
    }

    /**
     * Returning true makes the detector report each down event as handled, which
     * dispatchTouchEvent then passes on as its own result.
     */
    override fun onDown(event: MotionEvent?): Boolean {
        return true
    }

    override fun onShowPress(event: MotionEvent?) {}

    override fun onSingleTapUp(event: MotionEvent?): Boolean {
        return true
    }

    override fun onScroll(
        e1: MotionEvent,
        e2: MotionEvent,
        distanceX: Float,
        distanceY: Float
    ): Boolean {
        return true
    }

    override fun onLongPress(event: MotionEvent?) {}

    override fun onFling(
        event1: MotionEvent,
        event2: MotionEvent,
        velocityX: Float,
        velocityY: Float
    ): Boolean {
        return true
    }


    /**
     * onCreate assigns context before calling this, and the detector takes that context together
     * with this activity as its listener.
     */
    fun initGestureDetector() {
        gestureDetector = GestureDetectorCompat(context, this)
        gestureDetector?.setIsLongpressEnabled(true)
    }

    companion object {
        private val TAG = GestureActivity::class.java.simpleName
    }
}

/*
 * Repeats the message poll use case on a timer thread while the service runs, and stops polling on
 * logout. onCreate takes the handler, use case and remote config from InjectionCore. Each start
 * command registers the logout receiver and schedules polling only if no timer is active and the
 * interval is positive. The timer is held in the companion object, so the logout receiver and
 * onDestroy both cancel it through stopMessagePollingTimer, and the null check there makes the
 * second call do nothing.
 */
package com.cynovio.holmes.service.intent

import android.app.Service
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.IBinder

import com.cynovio.holmes.commons.logs.Logger
import com.cynovio.holmes.commons.usecase.UseCaseHandler
import com.cynovio.holmes.data.source.RemoteConfigDataSource
import com.cynovio.holmes.data.source.local.SessionLocalDataSource
import com.cynovio.holmes.domain.usecase.message.MessagePollUseCase
import com.cynovio.holmes.util.InjectionCore

import java.util.Timer
import java.util.TimerTask

/**
 * Periodically runs the message poll use case at the interval given by the
 * remote config.
 */
class MessagePollService : Service() {
    /**
     * Nullable and set in onCreate; MessagePollTask checks the handler for null but not this use
     * case.
     */
    private var messagePollUseCase: MessagePollUseCase? = null
    private var useCaseHandler: UseCaseHandler? = null
    private var remoteConfigDataSource: RemoteConfigDataSource? = null

    private val logoutReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            Logger.i(TAG, "Logout broadcast received. Stopping Message Poll service.")
            stopSelf()
            // This call stops polling right after logout; onDestroy also cancels the timer.
            stopMessagePollingTimer()
        }
    }

    override fun onCreate() {
        Logger.d(TAG, "onCreate")
        super.onCreate()

        useCaseHandler = InjectionCore.provideUseCaseHandler()
        messagePollUseCase = InjectionCore.provideMessagePollUseCase(this)
        remoteConfigDataSource = InjectionCore.provideRemoteConfigDataSource()
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        Logger.d(TAG, "onStartCommand")
        val intentFilter = IntentFilter("com.cynovio.holmes.LOGOUT")
        this.registerReceiver(logoutReceiver, intentFilter)

        // The interval is in milliseconds. For example, 60000 polls at once and then 60 s after
        // each poll. A null or non-positive value schedules nothing.
        val interval = remoteConfigDataSource?.messagePollInterval
        // This reads the shared companion timer, so while any schedule is active a new start
        // command adds none.
        if (timer == null && interval != null && interval > 0) {
            timer = Timer()
            timer?.schedule(MessagePollTask(), 0, interval)
        }
        return super.onStartCommand(intent, flags, startId)
    }

    override fun onDestroy() {
        try {
            this.unregisterReceiver(logoutReceiver)
        } catch (e: Exception) {}
        stopMessagePollingTimer()
        super.onDestroy()
    }

    /**
     * Copies the shared var into a local so that the null check and the cancel act on one
     * reference. Setting it to null lets a later start command schedule again.
     */
    fun stopMessagePollingTimer() {
        val temp = timer
        if(temp != null) {
            temp.cancel()
            timer = null
        }
    }

    override fun onBind(intent: Intent?): IBinder? {
        return null
    }

    inner class MessagePollTask : TimerTask() {
        override fun run() {
            // The local copy lets the null check smart-cast the mutable property.
            val useCaseHandler = useCaseHandler
            if (useCaseHandler != null) {
                useCaseHandler.execute(messagePollUseCase!!)
            }
        }
    }

    companion object {
        internal const val TAG = "MessagePollService"
        /**
         * Held in the companion object, so the timer is shared by all instances. It is
         * cancelled by the logout receiver and in onDestroy.
         */
        var timer: Timer? = null

        /**
         * Starts polling only while the session reports the app on focus.
         */
        fun startServiceFrom(context: Context) {
            if (SessionLocalDataSource.getInstance().isAppOnFocus) {
                context.startService(Intent(context, MessagePollService::class.java))
            }
        }
    }
}

/*
 * Keeps the process in the foreground with a notification and a partial wake lock while a timer
 * thread repeatedly runs the heartbeat use case. onCreate takes the use case, its handler and the
 * remote config from InjectionCore. Each start command shows the foreground notification and
 * registers for the logout broadcast, but only schedules the heartbeat if no timer exists and the
 * ping interval is positive. A logout broadcast calls stopSelf, and onDestroy then removes the
 * notification, cancels the timer, releases the wake lock and unregisters the receiver.
 */
package com.cynovio.holmes.service.intent

import android.app.Service
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import android.os.IBinder
import android.os.PowerManager
import android.support.v4.app.NotificationCompat

import com.cynovio.holmes.R
import com.cynovio.holmes.commons.logs.Logger
import com.cynovio.holmes.commons.usecase.UseCaseHandler
import com.cynovio.holmes.data.source.RemoteConfigDataSource
import com.cynovio.holmes.data.source.local.SessionLocalDataSource
import com.cynovio.holmes.domain.usecase.HeartbeatUseCase
import com.cynovio.holmes.location.service.UserMonitoringService
import com.cynovio.holmes.presentation.LocationAwareApplication
import com.cynovio.holmes.systemnotification.ID_HEARTBEAT_NOTIFICATION
import com.cynovio.holmes.util.InjectionCore

import java.util.Timer
import java.util.TimerTask

/**
 * Runs in the foreground and periodically executes the heartbeat use case
 * at the ping interval given by the remote config.
 */
class HeartbeatService : Service() {
    /**
     * Assigned in onCreate, which the Service lifecycle runs before any start command, so the
     * timer task always finds it set.
     */
    internal lateinit var useCaseHandler: UseCaseHandler
    internal lateinit var heartbeatUseCase: HeartbeatUseCase
    private var remoteConfigDataSource: RemoteConfigDataSource? = null

    /**
     * Non-null only while a schedule is active; onStartCommand checks it so that repeated start
     * commands never create a second timer.
     */
    private var timer: Timer? = null
    /**
     * Created and acquired on the first startAsForeground call only, then held until onDestroy.
     */
    private var wakeLock: PowerManager.WakeLock? = null

    /**
     * Listens for the app-wide logout action registered in onStartCommand; stopSelf leads to
     * onDestroy, which does all the cleanup.
     */
    private val logoutReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            Logger.i(TAG, "Logout broadcast received. Stopping Heartbeat service.")
            stopSelf()
        }
    }

    override fun onCreate() {
        Logger.d(TAG, "onCreate")
        super.onCreate()

        heartbeatUseCase = InjectionCore.provideHeartbeatUseCase()
        useCaseHandler = InjectionCore.provideUseCaseHandler()
        remoteConfigDataSource = InjectionCore.provideRemoteConfigDataSource()
    }

    override fun onBind(intent: Intent?): IBinder? {
        return null
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        Logger.d(TAG, "onStartCommand")

        // Start the Heartbeat Service as Foreground Service
        startAsForeground()

        val intentFilter = IntentFilter("com.cynovio.holmes.LOGOUT")
        this.registerReceiver(logoutReceiver, intentFilter)

        // The interval is in milliseconds, as Timer expects. For example, 30000 runs the heartbeat
        // at once and then 30 s after each run. A null data source, or a null, zero or negative
        // interval, leaves the service in the foreground with no heartbeat.
        val interval = remoteConfigDataSource?.pingInterval
        if (timer == null && interval != null && interval > 0) {
            timer = Timer()
            timer?.schedule(HeartbeatTask(), 0, interval)
        }
        return super.onStartCommand(intent, flags, startId)
    }

    /**
     * Start this service as a foreground service.
     * This help keep our process alive, and reduces the chance of this being killed randomly.
     */
    private fun startAsForeground() {
        // Keep the device awake while the service runs.
        val pm = this.getSystemService(Context.POWER_SERVICE) as PowerManager
        if (wakeLock == null) {
            wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, UserMonitoringService.TAG_DEVICE_EVENT_WAKELOCK)
            wakeLock!!.acquire()
        }

        val mBuilder = NotificationCompat.Builder(this,
                getString(R.string.id_service_notification_channel))
        mBuilder.setSmallIcon(R.drawable.ic_notif_small)
        mBuilder.setContentTitle("Activity Monitoring")
        mBuilder.setContentText("App activity is being recorded.")
        mBuilder.priority = NotificationCompat.PRIORITY_LOW
        // Context.getColor only exists from API 23, so older devices read the colour through
        // Resources.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            mBuilder.color = this.getColor(R.color.ic_system_notification)
        } else {
            @Suppress("DEPRECATION")
            mBuilder.color = this.resources.getColor(R.color.ic_system_notification)
        }
        // The notification id is fixed, so a later start command replaces the same notification
        // rather than adding one.
        startForeground(ID_HEARTBEAT_NOTIFICATION, mBuilder.build())
    }

    override fun onDestroy() {
        // Passing true also removes the notification.
        stopForeground(true)
        timer?.cancel()
        timer = null
        wakeLock?.release()
        // Unregistering a receiver that was never registered throws, which happens if the service
        // is destroyed before any start command; the exception is ignored.
        try {
            this.unregisterReceiver(logoutReceiver)
        } catch (e: Exception) {}
        super.onDestroy()
    }

    /**
     * Runs on the Timer's own background thread, once per tick; as an inner class it reads the
     * service's handler and use case.
     */
    inner class HeartbeatTask : TimerTask() {
        override fun run() {
            // Issue Heartbeat Request
            useCaseHandler.execute(heartbeatUseCase)
        }
    }

    companion object {
        internal const val TAG = "HeartbeatService"
        internal val TAG_HEARTBEAT_WAKELOCK = LocationAwareApplication.context.packageName + "::TAG_HEARTBEAT_WAKELOCK"

        /**
         * Only starts the service while the session reports the app on focus; otherwise nothing
         * happens.
         */
        fun startServiceFrom(context: Context) {
            if (SessionLocalDataSource.getInstance().isAppOnFocus) {
                context.startService(Intent(context, HeartbeatService::class.java))
            }
        }
    }
}

package com.cynovio.holmes.service.intent

import android.app.AlarmManager
import android.app.IntentService
import android.app.PendingIntent
import android.app.Service
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.SystemClock

import com.cynovio.holmes.commons.logs.Logger
import com.cynovio.holmes.data.source.SessionValuesDataSource
import com.cynovio.holmes.data.source.local.SessionLocalDataSource
import com.cynovio.holmes.data.source.local.SettingsLocalDataSource
import com.cynovio.holmes.service.TaskSearchService
import com.cynovio.holmes.util.ToastManager

/**
 * Base of the task sync services: the intent is handled on the worker thread by [runInBackground],
 * and the next run is scheduled with [runServiceInFuture] after the background submission time.
 */
abstract class TaskIntentService(private val name: String) : IntentService(name) {

    val sessionPreferences: SessionValuesDataSource = SessionLocalDataSource.getInstance()

    /**
     * Stops the service when a force stop is broadcast.
     */
    val forceStopReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            Logger.i(name, "Force stop broadcast received. Stopping service.")
            stopSelf()
        }
    }

    private var taskSearchService: TaskSearchService? = null

    abstract fun runInBackground(intent: Intent?)

    override fun onHandleIntent(intent: Intent?) {
        runInBackground(intent)
    }

    fun getTaskSearchService(): TaskSearchService {
        if (taskSearchService == null) {
            taskSearchService = TaskSearchService()
        }
        return taskSearchService!!
    }

    fun showToast(message: String) {
        ToastManager.showToast(applicationContext, message)
    }

    /**
     * Schedules one run of the given service after the background submission time. The pending
     * intent uses request code 0 and FLAG_UPDATE_CURRENT, as the services' own look-ups do.
     */
    fun runServiceInFuture(serviceClass: Class<out Service>) {
        val context = applicationContext
        val delay = SettingsLocalDataSource.getInstance().backgroundSubmissionTime.toLong()
        val pendingIntent = PendingIntent.getService(context, 0, Intent(context, serviceClass), PendingIntent.FLAG_UPDATE_CURRENT)
        val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        alarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + delay, pendingIntent)
        Logger.d(name, "Next run of ${serviceClass.simpleName} scheduled in $delay ms")
    }
}

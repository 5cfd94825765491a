package com.cynovio.holmes.util

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.media.RingtoneManager
import android.os.Build
import android.support.v4.app.NotificationCompat

import com.cynovio.holmes.R
import com.cynovio.holmes.commons.extensions.android.notify
import com.cynovio.holmes.presentation.taskdetail.TaskDetailActivity
import com.cynovio.holmes.presentation.tasklist.TaskListActivity
import com.cynovio.holmes.service.ServiceGroupService
import com.cynovio.holmes.systemnotification.ID_TASK_NOTIFICATION

class TaskNotificationManager(private val context: Context, val navigator: Navigator? = null) : NotificationManager {

    private val serviceGroupService: ServiceGroupService
    private var builder: NotificationCompat.Builder? = null

    init {
        serviceGroupService = ServiceGroupService()
    }

    /**
     * The fixed id 1000 makes each new task notification replace the previous one.
     */
    override fun sendNotification(msg: String, title: String) {
        createNotificationBuilder(msg, title)

        val intent = createPendingIntent()

        builder?.setContentIntent(intent)
        // Task notifications share a single fixed notification id
        builder?.let { context.notify(ID_TASK_NOTIFICATION, it.build()) }
    }

    /**
     * The notification id is mobileTaskId, so each task keeps its own error notification and a
     * repeat replaces it. A null mobileTaskId throws.
     */
    override fun sendErrorNotification(msg: String, title: String, mobileTaskId: Int?, taskNumber: String) {
        createNotificationBuilder(msg, title)

        val intent = createPendingErrorIntent(mobileTaskId, taskNumber)

        builder?.setContentIntent(intent)
        builder?.let { context.notify(mobileTaskId!!, it.build()) }
    }

    private fun createPendingErrorIntent(mobileTaskId: Int?, taskNumber: String): PendingIntent {
        val intent = TaskDetailActivity.createPendingIntent(context, mobileTaskId!!, taskNumber)
        return PendingIntent.getActivity(context, 0, intent, 0)
    }

    /**
     * With no service groups stored, the tap opens login. If no navigator was given, this returns
     * null and the notification has no tap action.
     */
    private fun createPendingIntent(): PendingIntent? {
        var activityIntent: Intent? = null
        if (serviceGroupService.serviceGroups.isEmpty()) {
            activityIntent = navigator?.createLoginIntent(context)
        } else {
            activityIntent = TaskListActivity.getDefaultIntent(context)
        }

        var pendingIntent: PendingIntent? = null
        if (activityIntent != null) {
            pendingIntent = PendingIntent.getActivity(context, 0, activityIntent, 0)
        }
        return pendingIntent
    }

    private fun createNotificationBuilder(message: String, title: String) {

        builder = NotificationCompat.Builder(context, context.getString(R.string.id_service_notification_channel))
        builder!!.setSmallIcon(R.drawable.ic_notif_small)
        builder!!.setContentTitle(title)
        builder!!.setStyle(android.support.v4.app.NotificationCompat.BigTextStyle().bigText(message))
        builder!!.setAutoCancel(true)
        builder!!.setContentText(message)
        // Every build adds one to the shared counter, error notifications included. The badge
        // shows the total since the last reset.
        TaskNotificationManager.unReadTaskCount = TaskNotificationManager.unReadTaskCount + 1;
        builder!!.setNumber(TaskNotificationManager.unReadTaskCount)
        builder!!.setSound(NOTIFICATION_SOUND)
        builder!!.setVibrate(TASK_VIBRATE_PATTERN)
        builder!!.priority = NotificationCompat.PRIORITY_HIGH
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            builder!!.color = context.getColor(R.color.ic_system_notification)
        } else {
            builder!!.color = context.resources.getColor(R.color.ic_system_notification)
        }

    }

    override fun updateActionBarNotification() {
        val actionBarIntent = Intent(NOTIFICATION_ACTION_TASK)
        // Increments the shared counter on its own, apart from any notification built.
        unReadTaskCount++
        actionBarIntent.putExtra(NOTIFICATION_COUNT, unReadTaskCount)
        context.sendBroadcast(actionBarIntent)
    }

    companion object {

        /**
         * Shared by all instances and written only in this class. resetUnReadTaskCount sets it
         * back to 0.
         */
        var unReadTaskCount: Int = 0
            private set
        const val NOTIFICATION_ACTION_TASK = "com.cynovio.holmes.NOTIFICATION_TASK_COUNT"
        const val NOTIFICATION_COUNT = "com.cynovio.holmes.NOTIFICATION_COUNT"
        private val NOTIFICATION_SOUND = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)
        /**
         * Wait 500 ms, vibrate 500 ms, then 1000 ms off.
         */
        private val TASK_VIBRATE_PATTERN = longArrayOf(500L, 500L, 1000L)

        fun resetUnReadTaskCount() {
            unReadTaskCount = 0
        }
    }
}

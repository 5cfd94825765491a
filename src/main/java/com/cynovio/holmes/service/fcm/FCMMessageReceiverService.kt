/*
 * Handles incoming Firebase Cloud Messaging payloads and splits them into task notifications and
 * chat messages by whether a FromId key is present. Task payloads start a task download and show a
 * toast, while chat payloads are stored locally as unread messages. In both cases a logged-in
 * session only gets an action bar update, and a logged-out session gets a system notification when
 * both Message and TaskStatus are present.
 */
package com.cynovio.holmes.service.fcm

import com.cynovio.holmes.commons.logs.Logger
import com.cynovio.holmes.data.source.local.SessionLocalDataSource
import com.cynovio.holmes.model.repo.Message
import com.cynovio.holmes.presentation.LocationAwareApplication
import com.cynovio.holmes.service.MessageService
import com.cynovio.holmes.service.intent.TaskDownloadService
import com.cynovio.holmes.util.DateTimeUtil
import com.cynovio.holmes.util.MessageNotificationManager
import com.cynovio.holmes.util.NotificationManager
import com.cynovio.holmes.util.TaskNotificationManager
import com.cynovio.holmes.util.ToastManager
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import java.sql.SQLException

class FCMMessageReceiverService : FirebaseMessagingService() {
    override fun onMessageReceived(remoteMessage: RemoteMessage?) {
        Logger.i(TAG, "Device have received a Notification through FCM")
        if (null == remoteMessage) {
            throw NullPointerException()
        }
        if (null != remoteMessage.data) {

            // Payloads without a sender are task notifications, the rest are chat messages
            val isTask = null == remoteMessage.data["FromId"]
            val message = remoteMessage.data["Message"]
            // Requires the application to be a LocationAwareApplication, since the cast throws
            // otherwise.
            val navigator = (this.application as LocationAwareApplication).getNavigator()
            val notificationManager: NotificationManager
            if (isTask) {
                notificationManager = TaskNotificationManager(this, navigator)
                TaskDownloadService.startService(this)
                ToastManager.showToast(this, message.toString())
            } else {
                notificationManager = MessageNotificationManager(this)
                val messageModel = Message()
                // Chat payloads must carry MessageId as a decimal integer string, because a
                // missing or non-numeric value throws here.
                messageModel.id = remoteMessage.data["MessageId"]!!.toInt()
                messageModel.content = message
                messageModel.fromId = remoteMessage.data["FromId"]
                messageModel.timestamp =
                    DateTimeUtil.parseTimeStamp(remoteMessage.data["Timestamp"])
                messageModel.read = false
                saveMessage(messageModel)
            }

            if (SessionLocalDataSource.getInstance().isLoggedIn) {
                notificationManager.updateActionBarNotification()
            } else {
                // TaskStatus is read for chat messages too, so a chat payload without it produces
                // no notification while logged out.
                val status = remoteMessage.data["TaskStatus"]

                if (message != null && status != null) {
                    notificationManager.sendNotification(message, status)
                }
            }
        }
    }

    /**
     * SQL errors from saving are logged and dropped, so the notification step that follows still
     * runs.
     */
    private fun saveMessage(messageModel: Message) {
        try {
            Logger.i(TAG, "Saving message")
            MessageService().save(messageModel)
            Logger.i(TAG, "Finish Saving")
        } catch (e: SQLException) {
            Logger.e(TAG, "Error occurred while saving message.", e)
        }

    }

    companion object {
        private val TAG = FCMMessageReceiverService::class.java.simpleName
    }
}

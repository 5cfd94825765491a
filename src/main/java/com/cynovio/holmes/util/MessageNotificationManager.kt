package com.cynovio.holmes.util

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.media.RingtoneManager
import android.os.Build
import android.support.v4.app.NotificationCompat
import android.text.TextUtils

import com.cynovio.holmes.R
import com.cynovio.holmes.commons.extensions.android.notify
import com.cynovio.holmes.commons.util.collection.CollectionUtil
import com.cynovio.holmes.model.repo.Message
import com.cynovio.holmes.presentation.chat.MessagingChatActivity
import com.cynovio.holmes.presentation.chat.MessagingContactsActivity
import com.cynovio.holmes.service.ContactService
import com.cynovio.holmes.service.MessageService
import com.cynovio.holmes.systemnotification.MESSAGE_NOTIFICATION

/**
 * Unread state is read from MessageService again on each sendNotification, so the notification
 * reflects the latest messages.
 */
class MessageNotificationManager(private val context: Context) : NotificationManager {

    private val messageService: MessageService = MessageService()
    private val contactService: ContactService = ContactService()
    private var builder: NotificationCompat.Builder? = null
    private var unReadMessages: List<Message>? = null
    private var unReadMessagesCount: Int = 0

    override fun sendNotification(msg: String, title: String) {
        // Must run first: the builder takes unReadMessagesCount, and createPendingIntent needs
        // unReadMessages to be non-null.
        readMessages()
        createNotificationBuilder(msg, title)

        val intent = createPendingIntent()

        builder?.setContentIntent(intent)
        // Message notifications share a single fixed notification id
        builder?.let { context.notify(MESSAGE_NOTIFICATION, it.build()) }
    }

    /**
     * Message notifications have no error form, so this does nothing.
     */
    override fun sendErrorNotification(msg: String, title: String, mobileTaskId: Int?, taskNumber: String) {
    }

    /**
     * With a single sender, the tap opens that contact's chat if the contact's name is known. With
     * an unknown name or several senders, it opens the contacts list.
     */
    private fun createPendingIntent(): PendingIntent {
        var intent: Intent
        if (!messageService.isMessagesFromMultipleSender(unReadMessages!!)) {
            val contactId = CollectionUtil.getFirst(unReadMessages)!!.fromId!!
            val contactName = contactService.getUserName(contactId)
            if (!TextUtils.isEmpty(contactName)) {
                intent = MessagingChatActivity.getIntent(context, contactId, contactName!!, null)
            } else {
                intent = MessagingContactsActivity.getDefaultIntent(context)
            }
        } else {
            intent = MessagingContactsActivity.getDefaultIntent(context)
        }

        return PendingIntent.getActivity(context, 0, intent, 0)
    }

    private fun createNotificationBuilder(message: String, title: String) {

        builder = NotificationCompat.Builder(context, context.getString(R.string.id_web_notification_channel))
        builder!!.setSmallIcon(R.drawable.ic_notif_small)
        builder!!.setContentTitle(context.resources.getString(R.string.notification_new_message))
        builder!!.setStyle(android.support.v4.app.NotificationCompat.BigTextStyle().bigText(message))
        builder!!.setAutoCancel(true)
        builder!!.setContentText(message)
        // The badge shows the unread count fetched just before by readMessages.
        builder!!.setNumber(unReadMessagesCount)
        builder!!.setSound(NOTIFICATION_SOUND)
        builder!!.setVibrate(MESSAGE_VIBRATE_PATTERN)
        builder!!.priority = NotificationCompat.PRIORITY_HIGH
        // Context.getColor needs API 23. Older versions use the Resources call instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            builder!!.color = context.getColor(R.color.ic_system_notification)
        } else {
            builder!!.color = context.resources.getColor(R.color.ic_system_notification)
        }
    }

    /**
     * Sends the count stored by the last readMessages call. It is 0 on an instance that has not
     * yet sent a notification.
     */
    override fun updateActionBarNotification() {
        val actionBarIntent = Intent(NOTIFICATION_ACTION_MESSAGE)
        actionBarIntent.putExtra(NOTIFICATION_COUNT, unReadMessagesCount)
        context.sendBroadcast(actionBarIntent)
    }

    private fun readMessages() {
        unReadMessages = messageService.unreadMessages
        unReadMessagesCount = unReadMessages!!.size
    }

    companion object {

        private const val TAG = "MessageNotificationManager"
        const val NOTIFICATION_ACTION_MESSAGE = "com.cynovio.holmes.NOTIFICATION_MESSAGE_COUNT"
        const val NOTIFICATION_COUNT = "com.cynovio.holmes.NOTIFICATION_COUNT"

        private val NOTIFICATION_SOUND = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)
        private val MESSAGE_VIBRATE_PATTERN = longArrayOf(800L)
    }
}

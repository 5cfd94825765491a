/*
 * Registers two notification channels whose id, name and description come from string resources.
 * Also defines fixed integer notification ids.
 */
package com.cynovio.holmes.systemnotification

import android.app.NotificationManager
import android.content.Context

import com.cynovio.holmes.R
import com.cynovio.holmes.commons.extensions.android.createNotificationChannelIfNotExists

/**
 * Minimum importance keeps notifications on this channel silent and out of the way.
 */
fun Context.createServiceNotificationChannel() {
    createNotificationChannelIfNotExists(getString(R.string.id_service_notification_channel), getString(R.string.name_service_notification_channel), getString(R.string.desc_service_notification_channel), NotificationManager.IMPORTANCE_MIN)
}

/**
 * Maximum importance, the opposite end of the scale from the service channel.
 */
fun Context.createWebNotificationChannel() {
    createNotificationChannelIfNotExists(getString(R.string.id_web_notification_channel), getString(R.string.name_web_notification_channel), getString(R.string.desc_web_notification_channel), NotificationManager.IMPORTANCE_MAX)
}

/**
 * The ids are spaced 1000 apart. Posting again with the same id through NotificationManager
 * replaces the earlier notification.
 */
const val ID_TASK_NOTIFICATION = 1000
const val ID_USER_MONITORING_NOTIFICATION = 2000
const val ID_HEARTBEAT_NOTIFICATION = 3000
const val MESSAGE_NOTIFICATION = 4000

/*
 * Declares how to post plain and task-error notifications and refresh the action bar notification.
 */
package com.cynovio.holmes.util

interface NotificationManager {

    fun sendNotification(msg: String, title: String)

    fun sendErrorNotification(msg: String, title: String, mobileTaskId: Int?, taskNumber: String)

    fun updateActionBarNotification()

}

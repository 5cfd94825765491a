package com.cynovio.holmes.data.source

import com.cynovio.holmes.commons.data.source.LoadDataCallback
import com.cynovio.holmes.model.repo.Notification

/**
 * createNotification takes no callback, so callers get no completion or failure signal. Status
 * updates and purges take a query string.
 */
interface NotificationDataSource {

    /**
     * Create a notification
     */
    fun createNotification(notification: Notification)

    /**
     * Find All notification
     */
    fun findAllNotifications(callback: LoadDataCallback<List<Notification>>)

    /**
     * Update notification status by referenceId
     */
    fun updateStatusByReferenceId(query: String, callback: LoadDataCallback<Void>)

    /**
     * Purge notification that are still pending after the limit date
     */
    fun purgeNotifications(query: String, callback: LoadDataCallback<Void>)

}

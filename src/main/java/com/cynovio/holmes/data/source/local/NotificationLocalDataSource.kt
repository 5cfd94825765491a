/*
 * Stores, lists, updates and purges notifications through a NotificationDao, reporting outcomes
 * through LoadDataCallback. Status updates and purges take a query string that is passed unchanged
 * to the DAO. createNotification has no callback: an SQLException there is only logged under TAG,
 * so callers cannot tell that it failed.
 */
package com.cynovio.holmes.data.source.local

import android.content.Context
import com.cynovio.holmes.commons.data.source.LoadDataCallback
import com.cynovio.holmes.commons.logs.Logger
import com.cynovio.holmes.dao.NotificationDao
import com.cynovio.holmes.data.source.NotificationDataSource
import com.cynovio.holmes.model.repo.Notification
import java.sql.SQLException

class NotificationLocalDataSource(private val context: Context, private val notificationDao: NotificationDao) : NotificationDataSource {


    override fun updateStatusByReferenceId(query: String, callback: LoadDataCallback<Void>) {
        try {
            notificationDao.updateStatus(query)
            // The callback type is Void, so success carries null, and it runs only after
            // updateStatus returns without throwing.
            callback.onSuccess(null)
        } catch (e: SQLException) {
            callback.onFailure(e)
        }
    }

    override fun createNotification(notification: Notification) {
        try {
            notificationDao.create(notification)

        } catch (e: SQLException) {
            Logger.e(TAG, "Failed to create notification", e)
        }

    }

    override fun findAllNotifications(callback: LoadDataCallback<List<Notification>>) {
        try {
            callback.onSuccess(notificationDao.findAll())
        } catch (e: SQLException) {
            callback.onFailure(e)
        }
    }

    override fun purgeNotifications(query: String, callback: LoadDataCallback<Void>) {
        try {
            notificationDao.purgeNotifications(query)
            // As with status updates, success is signalled with null and only after the DAO call
            // returns.
            callback.onSuccess(null)
        } catch (e: SQLException) {
            callback.onFailure(e)
        }
    }

    companion object {

        private val TAG = "NotificationLocalDataSource"
    }
}

/*
 * Adapts an OrmLite Dao for Notification to the NotificationDao interface. The working methods
 * pass straight through to the wrapped Dao and catch SQLException, log it and return, so callers
 * get an empty list or nothing at all instead of an exception.
 */
package com.cynovio.holmes.dao.ormlite

import android.support.annotation.Nullable
import com.cynovio.holmes.commons.logs.Logger
import com.cynovio.holmes.dao.NotificationDao
import com.cynovio.holmes.model.repo.Notification
import com.j256.ormlite.dao.Dao
import org.apache.commons.lang3.NotImplementedException
import java.sql.SQLException
import java.util.Collections

class NotificationOrmLiteDao(private val notificationDao: Dao<Notification, Int>) : NotificationDao {

    companion object {
        private val TAG = NotificationOrmLiteDao::class.java.simpleName
    }

    override fun get(id: Int): Notification {
        throw NotImplementedException("Method not yet implemented.")
    }

    @Nullable
    override fun find(id: Int): Notification? {
        throw NotImplementedException("Method not yet Implemented.")
    }

    override fun findAll(): List<Notification> {
        // The builder has no filter, so query() returns every row in the table; on failure the
        // caller gets an empty list, which looks the same as a table with no rows.
        val builder = notificationDao.queryBuilder()
        return try {
            builder.query()
        } catch (sqlException: SQLException) {
            Logger.e(TAG, "[findAll] query failed $sqlException", sqlException)
            Collections.emptyList()
        }
    }

    override fun save(src: Notification) {
        throw NotImplementedException("Method not yet implemented.")
    }

    override fun save(src: List<Notification>) {
        throw NotImplementedException("Method not yet Implemented.")
    }

    override fun create(src: Notification) {
        try {
            // A failed insert is only logged, so the caller cannot tell that the row was not
            // written.
            notificationDao.create(src)
        } catch (sqlException: SQLException) {
            Logger.e(TAG, "[create] query failed $sqlException", sqlException)
        }
    }

    override fun delete(src: Notification): Int {
        throw NotImplementedException("Method not yet implemented.")
    }

    override fun purgeNotifications(query: String) {
        try {
            // The whole statement comes from the caller and runs without bound arguments; the row
            // count it returns is discarded.
            notificationDao.executeRawNoArgs(query)
        } catch (sqlException: SQLException) {
            Logger.e(TAG, "[purgeNotifications] query failed $sqlException", sqlException)
        }
    }

    override fun updateStatus(query: String) {
        try {
            // Runs the caller's statement through executeRaw with an empty argument list; the
            // returned row count is discarded.
            notificationDao.executeRaw(query)
        } catch (sqlException: SQLException) {
            Logger.e(TAG, "[updateStatus] query failed $sqlException", sqlException)
        }
    }
}

/*
 * Notification data access keyed by Int, with status updates and purging.
 */
package com.cynovio.holmes.dao

import com.cynovio.holmes.model.repo.Notification

import java.sql.SQLException

/**
 *
 *
 * NotificationDao for repository Notification
 */
interface NotificationDao : DaoTemplate<Notification, Int> {
    /**
     * Both methods here take a query String instead of entities.
     */
    @Throws(SQLException::class)
    fun updateStatus(query: String)
    @Throws(SQLException::class)
    fun purgeNotifications(query: String)
}

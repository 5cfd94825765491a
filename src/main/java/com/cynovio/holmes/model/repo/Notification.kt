/*
 * Maps one notification row for ORMLite, with title, message, creation date, type, clickability,
 * status and the referenced id and screen id.
 */
package com.cynovio.holmes.model.repo

import com.cynovio.holmes.model.NotificationType
import com.j256.ormlite.field.DatabaseField
import com.j256.ormlite.table.DatabaseTable
import java.util.Date

@DatabaseTable(tableName = "notification")
class Notification {
    /**
     * Generated by the database, so it stays null until the row is inserted.
     */
    @DatabaseField(generatedId = true)
    var id: Int? = null
    @DatabaseField
    var title: String? = null
    @DatabaseField
    var message: String? = null
    @DatabaseField
    var dateCreated: Date? = null
    @DatabaseField
    var referenceId: String? = null
    @DatabaseField
    var type: NotificationType? = null
    @DatabaseField
    var isClickable: Boolean? = null
    @DatabaseField
    var status: String? = null
    @DatabaseField
    var screenId: String? = null
}

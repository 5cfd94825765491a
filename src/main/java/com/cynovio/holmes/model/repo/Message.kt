/*
 * Stores one chat message row for ORMLite, with sender and recipient names and ids, the text, a
 * sent flag and a read flag.
 */
package com.cynovio.holmes.model.repo

import com.j256.ormlite.field.DataType
import com.j256.ormlite.field.DatabaseField
import com.j256.ormlite.table.DatabaseTable
import java.util.Date

@DatabaseTable(tableName = "message")
class Message {

    /**
     * Not generated, so the caller supplies the id before insert.
     */
    @DatabaseField(id = true)
    var id: Int = 0
    @DatabaseField
    var userId: String? = null
    @DatabaseField
    var from: String? = null
    @DatabaseField
    var fromId: String? = null
    @DatabaseField
    var to: String? = null
    @DatabaseField
    var toId: String? = null
    @DatabaseField
    var content: String? = null
    @Transient
    @DatabaseField(columnName = "sent", defaultValue = "true")
    var isSent: Boolean = false
    /**
     * Saved as epoch milliseconds.
     */
    @DatabaseField(dataType = DataType.DATE_LONG)
    var timestamp: Date? = null

    @DatabaseField
    var read: Boolean? = null
}

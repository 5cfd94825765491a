/*
 * ORMLite table definition for one captured agent location, where nested data is kept as JSON text
 * columns.
 */
package com.cynovio.holmes.data.source.local.entity

import com.j256.ormlite.field.DataType
import com.j256.ormlite.field.DatabaseField
import com.j256.ormlite.table.DatabaseTable
import java.util.Date

@DatabaseTable(tableName = "agentGeolocation")
class AgentGeolocationEntity {

    /**
     * Generated by the database when a row is created.
     */
    @DatabaseField(generatedId = true)
    var agentGeolocationId: Int = 0

    @DatabaseField
    var agentId: String? = null

    @DatabaseField
    var trigger: String? = null

    /**
     * Stored as a long number of milliseconds, not as a date string.
     */
    @DatabaseField(dataType = DataType.DATE_LONG)
    var capturedLocationDateTime: Date? = null

    /**
     * JSON text of an Address, written and read by UsersLocalDataSource.
     */
    @DatabaseField
    var address: String? = null

    /**
     * JSON array of GeolocationTask objects.
     */
    @DatabaseField
    var geolocationTasks: String? = null
}

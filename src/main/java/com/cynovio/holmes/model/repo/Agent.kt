/*
 * ORMLite row for an agent's name, role, location and last assignment date. Only fields marked
 * @DatabaseField go to the table.
 */
package com.cynovio.holmes.model.repo

import com.j256.ormlite.field.DataType
import com.j256.ormlite.field.DatabaseField
import com.j256.ormlite.table.DatabaseTable
import java.util.Date

@DatabaseTable(tableName = "agent")
class Agent {
    @DatabaseField(id = true)
    var id: String? = null
    @DatabaseField
    var firstName: String? = null
    @DatabaseField
    var lastName: String? = null
    @DatabaseField
    var roleId: String? = null
    var registrationId: String? = null
    var tenantId: String? = null
    @DatabaseField(canBeNull = true)
    var threshold: Int = 0
    /**
     * Stored as the related Task's id in column "taskId". Without auto refresh, ORMLite fills in
     * only that id when it reads the row.
     */
    @Transient
    @DatabaseField(columnName = "taskId", foreign = true)
    var task: Task? = null
    @DatabaseField
    var currentCity: String? = null
    @DatabaseField
    var currentProvince: String? = null
    var latitude: Double? = null
    var longitude: Double? = null
    /**
     * Stored as epoch milliseconds in a long column, not as ORMLite's default date format.
     */
    @DatabaseField(dataType = DataType.DATE_LONG)
    var lastAssignment: Date? = null
}

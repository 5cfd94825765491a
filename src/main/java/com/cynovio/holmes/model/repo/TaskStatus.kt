/*
 * ORMLite row for the taskStatus table, keyed by its id string, holding a status colour, map icon
 * name and label.
 */
package com.cynovio.holmes.model.repo

import com.j256.ormlite.field.DatabaseField
import com.j256.ormlite.table.DatabaseTable

@DatabaseTable(tableName = "taskStatus")
class TaskStatus {

    @DatabaseField(id = true)
    var id: String? = null

    @DatabaseField
    var color: String? = null

    @DatabaseField
    var androidMapIcon: String? = null

    @DatabaseField
    var label: String? = null
}

/*
 * ORMLite row recording one task status change, with server-side string ids alongside a locally
 * generated integer key.
 */
package com.cynovio.holmes.model.repo

import com.j256.ormlite.field.DatabaseField
import com.j256.ormlite.table.DatabaseTable
import java.util.Date

@DatabaseTable(tableName = "taskStatusLog")
class TaskStatusLog {

    /**
     * The database assigns this on insert, apart from the string id; the JVM transient modifier
     * makes Gson skip it under default settings.
     */
    @DatabaseField(generatedId = true)
    @Transient
    var mobileId: Int = 0

    @DatabaseField
    var id: String? = null

    @DatabaseField
    var agentId: String? = null

    @DatabaseField
    var timeStamp: Date? = null

    @DatabaseField
    var sourceId: String? = null

    @DatabaseField
    var source: String? = null

    @DatabaseField
    var tenantId: String? = null

    @DatabaseField
    var taskNumber: String? = null

    @DatabaseField
    var taskStatus: String? = null

    @DatabaseField
    var taskId: String? = null

    @DatabaseField
    var agent: String? = null

    @DatabaseField
    @Transient
    var action: String? = null

    /**
     * Stored as the taskActionId column; the linked detail is loaded when this row is read, and
     * inserted on create if it has no id yet.
     */
    @DatabaseField(columnName = "taskActionId", foreign = true, foreignAutoRefresh = true, foreignAutoCreate = true)
    @Transient
    var taskActionUpdateDetail: TaskActionUpdateDetail? = null
    @DatabaseField
    @Transient
    var isOnline: Boolean = false

    @DatabaseField
    @Transient
    var mobileTaskId: Int = 0

}

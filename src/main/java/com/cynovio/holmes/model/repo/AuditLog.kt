/*
 * ORMLite row for one audit entry on a task: level, time, message, label, the value before and
 * after, and its source. It can link to a TaskActionUpdateDetail row.
 */
package com.cynovio.holmes.model.repo

import com.cynovio.holmes.model.AuditLevel
import com.j256.ormlite.field.DatabaseField
import com.j256.ormlite.table.DatabaseTable
import java.util.Date

@DatabaseTable(tableName = "auditLog")
class AuditLog {

    @DatabaseField
    var taskId: String? = null

    @DatabaseField
    @Transient
    var mobileTaskId: Int = 0

    @DatabaseField
    var auditLevel: AuditLevel? = null

    @DatabaseField
    var timestamp: Date? = null

    @DatabaseField
    var message: String? = null

    @DatabaseField
    var label: String? = null

    @DatabaseField
    var snapshotValue: String? = null

    @DatabaseField
    var updatedValue: String? = null

    @DatabaseField
    var source: String? = null

    /**
     * foreignAutoCreate makes ORMLite insert the linked detail when this log is created and the
     * detail has no id yet. foreignAutoRefresh loads the whole detail when the log is read.
     */
    @Transient
    @DatabaseField(columnName = "taskActionId", foreign = true, foreignAutoCreate = true, foreignAutoRefresh = true)
    var taskActionUpdateDetail: TaskActionUpdateDetail? = null

    /**
     * ORMLite assigns this on create, and the private setter stops other code from changing it.
     */
    @Transient
    @DatabaseField(generatedId = true)
    var id: Int = 0
        private set

}

/*
 * Maps rows of the taskActionUpdateDetail table through ORMLite, recording an action on a task
 * along with sync flags and identifiers. The unique foreign column lets each task own at most one
 * such row, and its audit and status logs load eagerly as child collections linked back through
 * their taskActionUpdateDetail field.
 */
package com.cynovio.holmes.model.repo

import com.j256.ormlite.field.DatabaseField
import com.j256.ormlite.field.ForeignCollectionField
import com.j256.ormlite.table.DatabaseTable
import java.util.ArrayList
import java.util.Date

@DatabaseTable(tableName = "taskActionUpdateDetail")
class TaskActionUpdateDetail {

    /*
    * Local Attributes
    * */
    @DatabaseField(columnName = "taskMobileId", unique = true, foreign = true, foreignAutoRefresh = true)
    var task: Task? = null// A TaskActionUpdateDetail needs to always belong to a single task.

    /**
     * ORMLite assigns this on insert, so it stays 0 until the row is created.
     */
    @DatabaseField(generatedId = true)
    @Transient
    var mobileId: Int = 0

    @DatabaseField
    @Transient
    var lastSyncDate: Date? = null

    @DatabaseField
    @Transient
    var isOnline: Boolean = false

    @DatabaseField
    @Transient
    var isPending: Boolean = false

    @DatabaseField
    @Transient
    var serviceGroupId: String? = null

    @DatabaseField
    @Transient
    var taskNumber: String? = null

    @DatabaseField
    var rowId: String? = null

    /*
    *  Entity Attributes
    * */
    @DatabaseField
    var correlationId: String? = null

    @DatabaseField
    var taskId: String? = null

    @DatabaseField
    var action: String? = null

    @DatabaseField
    var screen: String? = null

    @DatabaseField
    var remark: String? = null

    /**
     * List of Audit Logs recorded on the TaskActionUpdateDetail
     */
    @ForeignCollectionField(eager = true, foreignFieldName = "taskActionUpdateDetail")
    var auditLogs: MutableCollection<AuditLog>? = null
        get() {
            // If ORMLite has not filled the collection, an empty ArrayList is stored and returned,
            // so callers never see null. Items added to that list stay in memory and are not
            // written to the table.
            field = field ?: ArrayList()
            return field
        }

    /**
     * List of task status change logs recorded on the TaskActionUpdateDetail
     */
    @ForeignCollectionField(eager = true, foreignFieldName = "taskActionUpdateDetail")
    var statusLogs: MutableCollection<TaskStatusLog>? = null
        get() {
            field = field ?: ArrayList()
            return field
        }

    override fun toString(): String {
        // Copied to a local so the mutable property can be smart-cast after the null check.
        val taskId = taskId
        // Only an empty, non-null taskId shows the correlation id. For example, taskId "" prints
        // correlationId, while a null taskId prints "null" under Task ID.
        return if (taskId != null && taskId.length == 0) {
            "[ Task Number | Action | Mobile ID | Correlation ID ][ " +
                    taskNumber + " | " + action + " | " +
                    mobileId + " | " + correlationId + " ]"
        } else {
            "[ Task Number | Action | Mobile ID | Task ID ][ " +
                    taskNumber + " | " + action + " | " +
                    mobileId + " | " + this.taskId + " ]"
        }
    }
}

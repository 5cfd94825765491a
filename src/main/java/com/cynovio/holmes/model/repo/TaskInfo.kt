/*
 * TaskInfo is one row of the ORMLite table "task" and also a Gson-serialisable task record. Fields
 * marked transient, such as mobileTaskId and the sync flags, are skipped by Gson's default rules
 * and so live only in the local database. setSyncStatus stores the status as an int and updates
 * isPendingSubmit and isReadyForSync in the same call, and getSyncStatus turns the int back into
 * the enum. equals matches tasks by server id when both have one and otherwise by local id.
 */
package com.cynovio.holmes.model.repo

import android.text.TextUtils
import com.google.gson.annotations.SerializedName
import com.j256.ormlite.field.DataType
import com.j256.ormlite.field.DatabaseField
import com.j256.ormlite.table.DatabaseTable
import java.util.Date

@DatabaseTable(tableName = "task")
class TaskInfo {
        /**
         * ORMLite assigns this local id on insert, so it stays 0 until the row is created; equals
         * falls back on it when either server id is empty.
         */
        @Transient
        @DatabaseField(generatedId = true)
        var mobileTaskId: Int = 0
        /**
         * Column with a uniqueness constraint; equals compares it only when both tasks have a
         * non-empty value.
         */
        @DatabaseField(unique = true)
    var id: String? = null
         @DatabaseField
        var agentId: String? = null
        /**
         * lateinit, so reading it before assignment throws; toLogString reads both this and
         * taskNumber.
         */
        @DatabaseField
        lateinit var taskStatus: String
        @DatabaseField
        lateinit var taskNumber: String
        @DatabaseField
        var serviceTypeId: String? = null
         @DatabaseField
        var assignedDate: String? = null
         @DatabaseField
        var lastModifiedDate: String? = null
         @DatabaseField
        var mobileLastModifiedDate: String? = null
         @Transient
         @DatabaseField
        var isDispatchDateTimeModified: Boolean = false
         @Transient
         @DatabaseField
        var isStub: Boolean = false
         @Transient
         @DatabaseField
        var hasAttachment: Boolean = false
         @Transient
         @DatabaseField
        var nextTaskStatus: String? = null
         @DatabaseField
        var createdBy: String? = null
         @DatabaseField
        var dueDate: String? = null
         /**
          * DATE_LONG stores the date as a number of epoch milliseconds, not as text.
          */
         @DatabaseField(dataType = DataType.DATE_LONG)
        var dispatchDate: Date? = null
        @DatabaseField
        var lastAssignedAgentId: String? = null
         @DatabaseField
        var correlationId: String? = null
        
        @DatabaseField
        var priority: Int = 0
        @DatabaseField
        var dispatchTimeInSeconds: Long? = null
        @Transient
        @DatabaseField
        var submittedDate: String? = null
        /**
         * Stored in column "syncStatus". Change it through setSyncStatus so the pending and ready
         * flags stay consistent; read it through getSyncStatus.
         */
        @Transient
        @DatabaseField(columnName = "syncStatus")
        var syncStatusInt: Int = Task.SyncStatus.Unavailable.value
        @Transient
        @DatabaseField(columnName = "valid")
        var isValid: Boolean = true
        @Transient
        @DatabaseField(columnName = "pendingSubmit")
        var isPendingSubmit: Boolean = false
         @Transient
         @DatabaseField(columnName = "readyForSync")
        var isReadyForSync: Boolean = false
         @Transient
         @DatabaseField(columnName = "saved")
        var isSaved: Boolean = false
        /**
         * Unlike the other status flags this one is not transient, so Gson reads and writes it
         * under the name "dispatchAcknowledged".
         */
        @DatabaseField(columnName = "dispatchAcknowledged")
        @SerializedName("dispatchAcknowledged")
        var isDispatchAcknowledged: Boolean = false
    
        /**
         * Stored as a "yyyy-MM-dd" string, so any time of day is lost on save; isArchive only
         * tests it for null.
         */
        @DatabaseField(canBeNull = true, dataType = DataType.DATE_STRING, format = "yyyy-MM-dd")
        var archiveDate: Date? = null
        /**
         * Foreign fields: only the referenced Address id goes into this column, and
         * foreignAutoRefresh makes ORMLite load the Address when the task is read.
         * capturedMobileLocation works the same way through geolocationId.
         */
        @DatabaseField(columnName = "addressId", foreign = true, foreignAutoRefresh = true)
        var dispatchAddress: Address? = null
         @DatabaseField(columnName = "geolocationId", foreign = true, foreignAutoRefresh = true)
        var capturedMobileLocation: Address? = null
        @DatabaseField
        var displayText: String? = null

    fun isArchive(): Boolean {
        return archiveDate != null
    }

    fun getSyncStatus(): Task.SyncStatus {
        return Task.SyncStatus.ofValue(syncStatusInt)
    }

    // Keeps the pending/ready flags in step with the new sync status.
    fun setSyncStatus(status: Task.SyncStatus) {
        // The int is saved first, then the flags. Started sets both flags true, Ready sets only
        // isReadyForSync, and OnHold, Unavailable and Done clear both; a status that matches none
        // of these keeps the current flags.
        this.syncStatusInt = status.value
        when (status) {
            Task.SyncStatus.Started ->{

                isPendingSubmit = true
                isReadyForSync = true
            }

            Task.SyncStatus.Ready ->{
                isPendingSubmit = false
                isReadyForSync = true

            }

            Task.SyncStatus.OnHold ->{
                isPendingSubmit = false
                isReadyForSync = false

            }

            Task.SyncStatus.Unavailable ->{
                isPendingSubmit = false
                isReadyForSync = false

            }

            Task.SyncStatus.Done -> {
                isPendingSubmit = false
                isReadyForSync = false
            }

            else -> {
            }

        }
    }

     @DatabaseField
    var dateCreated: String? = null
    @Transient
    @DatabaseField
    var dateCreatedIdentifier: String? = null

    // Compares by server id when both sides have one, otherwise by local id.
    override fun equals(other: Any?): Boolean {
        if (this === other) {
            return true
        }
        // Comparing runtime classes means an instance of a subclass never equals a plain TaskInfo.
        if (other == null || javaClass != other.javaClass) {
            return false
        }
        val taskInfo = other as TaskInfo
        // TextUtils.isEmpty counts null and "" as empty. For example, two tasks with id "A1" are
        // equal even if their mobileTaskId values differ, but if one id is null they are compared
        // by mobileTaskId.
        if (!TextUtils.isEmpty(id) && !TextUtils.isEmpty(taskInfo.id)) {
            return id == taskInfo.id
        } else {
            return mobileTaskId == taskInfo.mobileTaskId
        }
    }

    // Tasks can be equal by web id or by mobileTaskId, and those can disagree across a chain of
    // tasks, so no field-based hash agrees with equals. A constant keeps hashed collections correct.
    override fun hashCode(): Int = 0

    fun toLogString(): String {
        val builder = StringBuilder()
        builder.append("[ Task Number | Mobile ID | Task ID | Status | isPending | isReadyForSync | SyncStatus ] [ ")
        // Values appear in the same order as the header labels, and the sync status is written by
        // its enum name.
        builder.append(taskNumber).append(" | ")
            .append(mobileTaskId).append(" | ")
            .append(id).append(" | ")
            .append(taskStatus).append(" | ")
            .append(isPendingSubmit).append(" | ")
            .append(isReadyForSync).append(" | ")
            .append(getSyncStatus().name).append(" ]")

        return builder.toString()
    }

    companion object {
        const val TYPE_TASK: Int = 1
        const val TYPE_APP: Int = 2
    }
}

/*
 * A task record that ORMLite persists and Gson serializes. Fields marked @Transient are JVM
 * transient, so Gson skips them by default while they stay declared as columns. The sync state is
 * stored as one integer column plus two boolean flags, and assigning syncStatus rewrites all three
 * together. Two tasks are equal when their web ids match or, if either lacks one, when their
 * mobile ids match. The form and attachment collections load lazily, remarks load eagerly, and
 * validation walks every field of every form.
 */
package com.cynovio.holmes.model.repo

import android.text.TextUtils
import com.cynovio.holmes.util.DateTimeUtil
import com.cynovio.holmes.validator.FieldFormatValidator
import com.google.gson.annotations.SerializedName
import com.j256.ormlite.field.DataType
import com.j256.ormlite.field.DatabaseField
import com.j256.ormlite.field.ForeignCollectionField
import com.j256.ormlite.table.DatabaseTable
import java.util.Date

@DatabaseTable(tableName = "task")
class Task {

    companion object {
        const val TYPE_TASK = 1
        const val TYPE_APP = 2
    }

    @Transient
    @DatabaseField(generatedId = true)
    var mobileTaskId: Int = 0

    @Transient
    @DatabaseField
    var dateCreatedIdentifier: String? = null

    @DatabaseField
    var displayText: String? = null

    /**
     * A unique ID assigned from the web
     */
    @DatabaseField(unique = true)
    var id: String? = null

    /**
     * As a lateinit property, reading this before it is assigned throws, and toLogString reads it.
     */
    @DatabaseField
    lateinit var taskStatus: String

    /**
     * Task status for next stage
     */
    @Transient
    @DatabaseField
    var nextTaskStatus: String? = null

    @DatabaseField
    lateinit var taskNumber: String

    @DatabaseField
    var dueDate: String? = null

    @DatabaseField
    var assignedDate: String? = null

    @DatabaseField
    var priority: Int = 0

    @DatabaseField
    var agentId: String? = null

    @DatabaseField
    var createdBy: String? = null

    @DatabaseField
    var lastAssignedAgentId: String? = null

    @DatabaseField
    var dateCreated: String? = null

    /**
     * Stored as yyyy-MM-dd text. Any non-null value makes isArchive true.
     */
    @DatabaseField(canBeNull = true, dataType = DataType.DATE_STRING, format = "yyyy-MM-dd")
    var archiveDate: Date? = null

    @DatabaseField
    var lastModifiedDate: String? = null

    @DatabaseField
    var mobileLastModifiedDate: String? = null

    @Transient
    @DatabaseField(columnName = "saved")
    var isSaved: Boolean = false

    @Transient
    @DatabaseField
    var submittedDate: String? = null

    /**
     * Keeps the JSON key without the Kotlin "is" prefix.
     */
    @SerializedName("dispatchAcknowledged")
    @DatabaseField(columnName = "dispatchAcknowledged")
    var isDispatchAcknowledged: Boolean = false

    @DatabaseField(dataType = DataType.DATE_LONG)
    var dispatchDate: Date? = null

    @DatabaseField
    var dispatchTimeInSeconds: Long? = null

    @Transient
    @DatabaseField
    var isDispatchDateTimeModified: Boolean = false

    /**
     * Unknown stored integers read back as Unavailable. Setting a status writes its integer and
     * both flags. For example, Started gives syncStatusInt 2, isPendingSubmit true and
     * isReadyForSync true, while Done clears both flags.
     */
    var syncStatus: SyncStatus
        get() = SyncStatus.ofValue(syncStatusInt)
        set(status) {
            syncStatusInt = status.value
            when (status) {
                Task.SyncStatus.Ready -> { isPendingSubmit = false; isReadyForSync = true; }
                Task.SyncStatus.OnHold, Task.SyncStatus.Unavailable -> { isPendingSubmit = false; isReadyForSync = false; }
                Task.SyncStatus.Started -> { isPendingSubmit = true; isReadyForSync = true; }
                Task.SyncStatus.Done -> { isPendingSubmit = false; isReadyForSync = false; }
                else -> Unit
            }
        }

    /**
     * [pending, ready, started]
     */
    val isForSyncing: Boolean
        get() = (syncStatus == SyncStatus.Ready || syncStatus == SyncStatus.Started || isPendingSubmit || isReadyForSync)

    @Transient
    @DatabaseField(columnName = "pendingSubmit")
    var isPendingSubmit: Boolean = false

    @Transient
    @DatabaseField(columnName = "readyForSync")
    var isReadyForSync: Boolean = false

    /**
     * Defaults to -1, which is Unavailable. Assigning this directly does not update the two flags
     * the way the syncStatus setter does.
     */
    @Transient
    @DatabaseField(columnName = "syncStatus")
    var syncStatusInt: Int = SyncStatus.Unavailable.value

    @DatabaseField(columnName = "addressId", foreign = true, foreignAutoRefresh = true)
    var dispatchAddress: Address? = null

    @DatabaseField(columnName = "geolocationId", foreign = true, foreignAutoRefresh = true)
    var capturedMobileLocation: Address? = null

    @Transient
    @DatabaseField
    var isStub: Boolean = false

    @DatabaseField
    var correlationId: String? = null

    @DatabaseField
    var serviceTypeId: String? = null

    @Transient
    @DatabaseField(columnName = "valid")
    var isValid = true

    val isArchive: Boolean
        get() = archiveDate != null

    @Transient
    @DatabaseField
    @get:JvmName("hasAttachment")
    var hasAttachment: Boolean = false

    /**
     * Forms and attachments are fetched only when they are iterated. Remarks below are eager and
     * arrive with the task.
     */
    @ForeignCollectionField(eager = false, foreignFieldName = "task")
    var forms: Collection<Form>? = null

    @ForeignCollectionField(eager = false, foreignFieldName = "task")
    var attachments: MutableCollection<TaskAttachment>? = null

    @ForeignCollectionField(eager = true, foreignFieldName = "task")
    var remarks: Collection<Remark>? = null

    val isFromWeb: Boolean
        get() = !TextUtils.isEmpty(id)

    /**
     * Returns the label of each field that the validator rejects, judged against the required rule
     * for the given screen. A label appears once per failing field, so two failing fields with the
     * same label give two entries. A null forms collection yields an empty list, but a form with
     * null fields throws.
     */
    fun fieldsWithInvalidValue(taskScreen: String): List<String> {
        val invalidFields = mutableListOf<String>()
        if (forms != null) {
            for (form in forms!!) {
                for (field in form.fields!!) {
                    var validationError = FieldFormatValidator.isValid(
                            field.type,
                            field.value,
                            field.isRequired(taskScreen),
                            field.metadata)
                    if (validationError != null) {
                        invalidFields.add(field.label)
                    }
                }
            }
        }

        return invalidFields
    }

    /**
     * Writes the same instant in two formats: one for display and storage, one used as an
     * identifier.
     */
    fun updateDateCreated(date: Date) {
        dateCreated = DateTimeUtil.MOBILE_DATE_FORMAT.format(date)
        dateCreatedIdentifier = DateTimeUtil.MOBILE_DATE_IDENTIFIER.format(date)
    }

    fun executeForNavigableDispatchAddress(action: (Address) -> Unit) {
        // Skips the action when there is no address or when its text form is empty.
        if (dispatchAddress?.toString().isNullOrEmpty()) return

        dispatchAddress?.let { action(it) }
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other == null || javaClass != other.javaClass) return false

        other as Task

        // The web ids win only when both are non-empty. Otherwise the mobile ids decide. For
        // example, ids "A" and null with mobileTaskId 5 on both sides compare equal, while "A" and
        // "B" are unequal even when the mobile ids match.
        if (!id.isNullOrEmpty() && !other.id.isNullOrEmpty()) {
            return this.id == other.id
        } else {
            if (mobileTaskId != other.mobileTaskId) {
                return false
            }
        }

        return true
    }

    // Tasks can be equal by web id or by mobileTaskId, and those can disagree across a chain of
    // tasks, so no field-based hash agrees with equals. A constant keeps hashed collections correct.
    override fun hashCode(): Int = 0

    /**
     * Each status maps to the integer stored in the syncStatus column.
     */
    enum class SyncStatus(val value: Int) {
        Unavailable(-1),
        OnHold(0),
        Ready(1),
        Started(2),
        Done(3);

        companion object {
            /**
             * Scans the values linearly. Any unmatched integer, such as 7, falls back to
             * Unavailable instead of throwing.
             */
            fun ofValue(value: Int): SyncStatus {
                SyncStatus.values().forEach { status ->
                    if (status.value == value) return status
                }

                return SyncStatus.Unavailable
            }
        }
    }

    /**
     * Produces a single-line table row. It throws if taskNumber or taskStatus was never assigned.
     */
    fun toLogString(): String {
        val toReturn = StringBuilder("[ Task Number | Mobile ID | Task ID | Status | isPending | isReadyForSync | SyncStatus ] [ ")
        toReturn.append(taskNumber).append(" | ")
        toReturn.append(mobileTaskId).append(" | ")
        toReturn.append(id).append(" | ")
        toReturn.append(taskStatus).append(" | ")
        toReturn.append(isPendingSubmit).append(" | ")
        toReturn.append(isReadyForSync).append(" | ")
        toReturn.append(syncStatus.name).append(" ]")

        return toReturn.toString()
    }

}

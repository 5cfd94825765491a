/*
 * Maps a service type row for ORMLite and Gson, with feature flags, a name, its service group and
 * two strings for task display references; equality and hashing go by id.
 */
package com.cynovio.holmes.model.repo

import com.cynovio.holmes.model.view.TaskDisplayReference
import com.google.gson.annotations.SerializedName
import com.j256.ormlite.field.DatabaseField
import com.j256.ormlite.table.DatabaseTable

@DatabaseTable(tableName = "serviceType")
class ServiceType {

    /**
     * Gson reads this from the photoSynchingEnabled JSON key and ORMLite from the column of the
     * same name.
     */
    @SerializedName("photoSynchingEnabled")
    @DatabaseField(columnName = "photoSynchingEnabled")
    var isAttachmentSyncEnabled: Boolean = false
        private set

    @SerializedName("allowSubmissionWithMissingFieldsEnabled")
    @DatabaseField(columnName = "allowSubmissionWithMissingFieldsEnabled")
    var isAllowSubmissionWithMissingFieldsEnabled: Boolean = false
        private set

    @DatabaseField
    var submissionMandatoryCheckEnabled: Boolean = false
        private set

    @DatabaseField
    var scanAndAttachmentsEnabled: Boolean = false
        private set

    /**
     * Because it is lateinit, reading it before assignment throws
     * UninitializedPropertyAccessException, and that includes reads through hashCode or equals.
     */
    @DatabaseField(id = true)
    lateinit var id: String

    /**
     * The group is fetched along with the type.
     */
    @DatabaseField(columnName = "groupId", foreign = true, foreignAutoRefresh = true)
    var group: ServiceGroup? = null

    @DatabaseField
    var name: String? = null

    @DatabaseField
    var taskDisplayReferenceFieldIdsString: String? = null

    @DatabaseField
    var taskDisplayReferenceSeparatorsString: String? = null

    /**
     * Not a database field, so this and mobileAndMaps are not stored and come back null after a
     * reload.
     */
    var templates: Collection<ServiceTypeTemplateInfo>? = null

    var mobileAndMaps: Array<TaskDisplayReference>? = null
        private set

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other == null || javaClass != other.javaClass) return false

        val that = other as ServiceType?

        return id == that!!.id

    }

    override fun hashCode(): Int {
        return id.hashCode()
    }

    companion object {
        val DISPATCH_ADDRESS_FIELD_ID = "DispatchAddress"
    }
}

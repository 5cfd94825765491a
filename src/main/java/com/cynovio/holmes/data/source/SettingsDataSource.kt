package com.cynovio.holmes.data.source

import com.cynovio.holmes.model.AttachmentFileType
import com.cynovio.holmes.model.Setup
import com.cynovio.holmes.model.TaskListSortField
import com.cynovio.holmes.model.TaskListSortType

import java.util.Date

interface SettingsDataSource {

    var isGpsRequired: Boolean

    var isNetworkTimeRequired: Boolean

    var isRootedDeviceAllowed: Boolean

    var timeout: Int

    val defaultLocationDistance: Int

    /**
     * This property is read-only; change it through setAttachmentFileTypes.
     */
    val attachmentFileTypes: Array<String>

    /**
     * Setters of this form return the SettingsDataSource so that calls can be chained.
     */
    fun setAttachmentFileTypes(fileTypes: List<AttachmentFileType>): SettingsDataSource

    fun setGeolocationByActivity(activity: String): SettingsDataSource

    /**
     * This is read-only. setGeolocationByActivity takes one activity at a time while this returns
     * a list.
     */
    val geolocationByActivity: List<String>

    var settingsMapEnabled: Boolean

    val actionUndoTimeout: Int

    fun setLastConfigModifiedDate(lastConfigModifiedDate: Date?): SettingsDataSource

    /**
     * The setter takes an Int while the property holds a TaskListSortField. The mapping between
     * them is left to the implementation, and the same holds for the sort type.
     */
    fun setTaskListSortField(taskListSortFieldValue: Int): SettingsDataSource

    fun setTaskListSortType(taskListSortType: Int): SettingsDataSource

    var otpLength: Int

    /**
     * The seconds and millis properties are both writable, and nothing here keeps them in step.
     * For example, 30 s should pair with 30000 ms.
     */
    var otpTimeStepInSeconds: Long

    var otpTimeStepInMillis: Long

    var otpMessageFormat: String?

    var otpRequestRecipient: String?

    var lastConfigModifiedDate: String?

    var lastConfigModifiedDateUi: String?

    var keepSignatureInHistory: Boolean

    var keepAttachmentsInHistory: Boolean

    var keepFormRemarkPhotosInHistory: Boolean

    var backgroundSubmissionTime: Int

    var mobilePullAgentLocationTime: Int

    var mobileHistoryRetentionDaysBeforePurge: Int

    var taskListSortField: TaskListSortField

    var taskListSortType: TaskListSortType

    var isOtpEnabled: Boolean

    var otpHasSmsFeature: Boolean

    /**
     * These flags are separate from the sort values themselves. Setting a sort field or type does
     * not set them in this interface.
     */
    var isTaskListSortFieldLocallyModified: Boolean

    var isTaskListSortTypeLocallyModified: Boolean

    var otpKey: String?

    val numTaskPerBatchDownload: Int

    var isSavePhotoToGallery: Boolean

    var senderId: String

    var attachmentTotalMaxFileSize: Long

    /**
     * All migrated paths live in one String. Use addMigratedDb and hasMigrated rather than editing
     * it directly.
     */
    var migratedDbs: String

    fun addMigratedDb(dbPath: String)

    fun hasMigrated(dbPath: String): Boolean

    /**
     * indicate that there is a new version and content of web
     */
    var isUpdateAvailable: Boolean

    /**
     * Allows the user to perform a barcode scan operation. For the uninitiated, this is the
     * little camera-looking icon when you are assigning a service type to a task
     */
    var isBarcodeScanEnabled: Boolean

    /**
     * Stores the settings of the given setup.
     */
    fun save(setup: Setup): SettingsDataSource

}

/*
 * Keeps the app's settings in one preferences group, named by PREFS_NAME_SETTINGS, and reads each
 * value on demand through the HolmesPreferences get and save helpers, with a default for each key.
 * Callers reach the single shared instance through getInstance. The main write path is
 * save(setup), which copies the mobile, map, task, purge and OTP parts of a Setup into the
 * separate properties. The task-list sort keys are overwritten there only while their "locally
 * modified" flags are false. List values are stored as delimited strings: a pipe for activities
 * and migrated database paths, and a comma for attachment extensions.
 */
package com.cynovio.holmes.data.source.local

import com.cynovio.holmes.commons.extensions.any.ifNotNull
import com.cynovio.holmes.commons.util.HolmesPreferences
import com.cynovio.holmes.data.source.SettingsDataSource
import com.cynovio.holmes.model.AttachmentFileType
import com.cynovio.holmes.model.Setup
import com.cynovio.holmes.model.TaskListSortField
import com.cynovio.holmes.model.TaskListSortType
import com.cynovio.holmes.presentation.LocationAwareApplication
import com.cynovio.holmes.util.DateTimeUtil
import org.apache.commons.lang3.StringUtils
import java.util.Date
import java.util.concurrent.TimeUnit

/**
 * The private constructor means instances come only from getInstance.
 * LocationAwareApplication.context is read when that first instance is built, not when the class
 * is loaded.
 */
class SettingsLocalDataSource private constructor() : HolmesPreferences(LocationAwareApplication.context), SettingsDataSource {

    companion object {

        private const val PREFS_KEY_LASTMODIFIED_CONFIG_BUNDLE_UI = "lastModifiedConfigBundleUI"
        private const val PREFS_KEY_IS_LASTMODIFIED_CONFIG_BUNDLE = "lastModifiedConfigBundle"
        private const val PREFS_KEY_TIMEOUT = "MobileTimeout"
        private const val PREFS_MOBILE_PULL_AGENT_LOCATION_TIME = "MobilePullAgentLocationTime"
        private const val PREFS_MOBILE_PULL_AGENT_LOCATION_BY_ACTIVITY = "MobilePullAgentLocationByActivity"
        private const val PREFS_KEY_BACKGROUND_SUBMISSION_TIME = "BackgroundSubmissionTime"
        private const val PREFS_KEY_GCM_SENDER_ID = "SenderId"
        private const val PREFS_KEY_BARCODE_SCAN_ENABLED = "BarcodeScanEnabled"
        private const val PREFS_KEY_SETTINGS_MAP_ENABLED = "SettingsMapEnabled"
        private const val PREFS_KEY_KEEP_ATTACHMENTS_IN_HISTORY = "KeepAttachmentsInHistory"
        private const val PREFS_KEY_KEEP_FORM_REMARK_PHOTOS_IN_HISTORY = "KeepPhotosInHistory"
        private const val PREFS_KEY_KEEP_SIGNATURE_IN_HISTORY = "KeepSignatureInHistory"
        private const val PREFS_KEY_ALLOW_ROOTED_DEVICE = "allowRootedDevice"
        private const val PREFS_KEY_REQUIRE_GPS = "requireGps"
        private const val PREFS_KEY_REQUIRE_NETWORK_TIME = "requireNetworkTime"
        private const val PREFS_KEY_SAVE_PHOTO_TO_GALLERY = "savePhotoToGallery"
        private const val PREFS_KEY_TASK_LIST_SORT_FIELD = "taskListSortField"
        private const val PREFS_KEY_TASK_LIST_SORT_FIELD_IS_LOCALLY_MODIFIED = "taskListSortFieldIsLocallyModified"
        private const val PREFS_KEY_TASK_LIST_SORT_TYPE = "taskListSortType"
        private const val PREFS_KEY_TASK_LIST_SORT_TYPE_IS_LOCALLY_MODIFIED = "taskListSortTypeIsLocallyModified"
        private const val PREFS_NAME_SETTINGS = "Settings"
        /**
         * Equals 30000. backgroundSubmissionTime falls back to it when nothing is stored under its
         * key.
         */
        private const val DEFAULT_BACKOFF_TIME = 30 * 1000
        private const val PREFS_KEY_MIGRATED_DB = "migratedDb"
        private const val PREFS_MOBILE_PULL_AGENT_LOCATION_DISTANCE = "MobilePullAgentLocationDistance"
        /**
         * defaultLocationDistance returns this constant directly, so no value that save writes can
         * change it.
         */
        private const val DEFAULT_LOCATION_DISTANCE = 15
        private const val PREFS_KEY_IS_UPDATE_AVAILABLE = "isUpdateAvailable"
        /**
         * numTaskPerBatchDownload returns this constant directly instead of reading a stored
         * value.
         */
        private const val DEFAULT_NUM_TASK_PER_BATCH = 10
        private const val PREFS_KEY_NUM_TASK_PER_BATCH = "NumTaskPerBatch"
        private const val PREFS_ATTACHMENTS_FILETYPES = "AttachmentsFileTypes"

        private const val PREFS_ATTACHMENTS_TOTAL_MAX_FILESIZE = "AttachmentsTotalMaxFileSize"
        /**
         * attachmentFileTypes splits on this character and setAttachmentFileTypes joins with it.
         * Changing it would make values already stored parse as a single extension.
         */
        private const val PREFS_STRING_DELIMITER = ','
        private const val PREFS_KEY_MOBILE_HISTORY_RETENTION_DAYS_BEFORE_PURGE =
            "MobileHistoryRetentionDaysBeforePurge"

        /**
         * Equals 3000. actionUndoTimeout returns it as a fixed value.
         */
        private const val DEFAULT_ACTION_UNDO_TIMEOUT = 3000


        /**
         * 15 * 60 * 1000 = 900000 ms. Unlike the other constants it is public, and timeout returns
         * it when no value is stored.
         */
        const val DEFAULT_TIMEOUT_IN_MILLI = 15 * 60 * 1000 // 15min

        // OTP
        private const val PREFS_KEY_IS_OTP_ENABLED = "isOtpEnabled"
        /**
         * save writes this key and the millis key below from the same expirationInMinutes value.
         * With the 3-minute fallback they hold 180 and 180000.
         */
        private const val PREFS_KEY_OTP_TIME_STEP_IN_SECONDS = "otpTimeStepInSeconds"
        private const val PREFS_KEY_OTP_TIME_STEP_IN_MILLIS = "otpTimeStepInMillis"
        private const val PREFS_KEY_OTP_LENGTH = "otpLength"

        private const val PREFS_KEY_OTP_MESSAGE_FORMAT = "otpMessageFormat"

        private const val PREFS_KEY_OTP_KEY = "otpKey"

        private const val PREFS_KEY_OTP_REQUEST_RECIPIENT = "otpRequestRecipient"
        private const val PREFS_KEY_OTP_HAS_SMS_FEATURE = "otpHasSmsFeature"
        /**
         * Null until the first getInstance call, then holds the single instance for the rest of
         * the process.
         */
        private var cachedInstance: SettingsDataSource? = null

        /**
         * Builds the instance on the first call and returns the same object on every later call.
         * The return type is the SettingsDataSource interface, not this class.
         */
        fun getInstance(): SettingsDataSource {
            if (cachedInstance == null) {
                cachedInstance = SettingsLocalDataSource()
            }
            return cachedInstance!!
        }

    }

    /**
     * Nullable because the getter uses the overload with no default value.
     */
    override var lastConfigModifiedDateUi: String?
        get() = getStringPreference(PREFS_NAME_SETTINGS,
            PREFS_KEY_LASTMODIFIED_CONFIG_BUNDLE_UI
        )
        set(value) = saveStringPreference(PREFS_NAME_SETTINGS,
            PREFS_KEY_LASTMODIFIED_CONFIG_BUNDLE_UI, value
        )

    /**
     * Shares its key with setLastConfigModifiedDate, which stores either a UTC-formatted string or
     * an empty string when given null.
     */
    override var lastConfigModifiedDate: String?
        get() = getStringPreference(PREFS_NAME_SETTINGS,
            PREFS_KEY_IS_LASTMODIFIED_CONFIG_BUNDLE
        )
        set(value) = saveStringPreference(PREFS_NAME_SETTINGS,
            PREFS_KEY_IS_LASTMODIFIED_CONFIG_BUNDLE, value
        )

    /**
     * Falls back to DEFAULT_TIMEOUT_IN_MILLI (900000) when the key has never been written.
     */
    override var timeout: Int
        get() = getIntPreference(PREFS_NAME_SETTINGS, PREFS_KEY_TIMEOUT,
            DEFAULT_TIMEOUT_IN_MILLI
        )
        set(value) = saveIntPreference(PREFS_NAME_SETTINGS, PREFS_KEY_TIMEOUT, value)

    /**
     * Reads 0 until save finds pull-geolocation settings in a Setup.
     */
    override var mobilePullAgentLocationTime: Int
        get() = getIntPreference(PREFS_NAME_SETTINGS, PREFS_MOBILE_PULL_AGENT_LOCATION_TIME, 0)
        set(value) = saveIntPreference(PREFS_NAME_SETTINGS, PREFS_MOBILE_PULL_AGENT_LOCATION_TIME, value)

    /**
     * Parses the pipe-separated string written by setGeolocationByActivity. Only trailing empty
     * entries are dropped: "a||b||" gives [a, "", b], while "" or "||" gives an empty list.
     */
    override val geolocationByActivity: List<String>
        get() {
            // The pipe is escaped because a bare | is regex alternation and would not split on the
            // literal character.
            val result = getStringPreference(PREFS_NAME_SETTINGS,
                PREFS_MOBILE_PULL_AGENT_LOCATION_BY_ACTIVITY, ""
            ).split("\\|".toRegex())

            // drop trailing empty values
            val lastNotEmptyPos = result.indexOfLast { it.isNotEmpty() }

            // A result of -1 means every entry is empty, and an empty stored string splits to
            // [""]. Both cases give emptyList instead of a list of blanks.
            return when {
                lastNotEmptyPos < 0 -> emptyList()
                else -> result.slice(0..lastNotEmptyPos)
            }.toTypedArray().asList()
        }

    override val defaultLocationDistance: Int
        get() = DEFAULT_LOCATION_DISTANCE

    /**
     * Defaults to DEFAULT_BACKOFF_TIME (30000) until save stores
     * mobileSetup.backgroundSubmissionTime.
     */
    override var backgroundSubmissionTime: Int
        get() = getIntPreference(PREFS_NAME_SETTINGS,
            PREFS_KEY_BACKGROUND_SUBMISSION_TIME, DEFAULT_BACKOFF_TIME
        )
        set(value) = saveIntPreference(PREFS_NAME_SETTINGS,
            PREFS_KEY_BACKGROUND_SUBMISSION_TIME, value
        )

    /**
     * Returns an empty string rather than null when no sender id has been stored.
     */
    override var senderId: String
        get() = getStringPreference(PREFS_NAME_SETTINGS, PREFS_KEY_GCM_SENDER_ID, "")
        set(value) = saveStringPreference(PREFS_NAME_SETTINGS, PREFS_KEY_GCM_SENDER_ID, value)

    override var isBarcodeScanEnabled: Boolean
        get() = getBooleanPreference(PREFS_NAME_SETTINGS, PREFS_KEY_BARCODE_SCAN_ENABLED, false)
        set(value) = saveBooleanPreference(PREFS_NAME_SETTINGS, PREFS_KEY_BARCODE_SCAN_ENABLED, value)

    override val numTaskPerBatchDownload: Int
        get() = DEFAULT_NUM_TASK_PER_BATCH

    /**
     * StringUtils.split with a char treats runs of commas as one separator and returns an empty
     * array for an empty string. For example, "pdf,,jpg" gives [pdf, jpg] and "" gives [].
     */
    override val attachmentFileTypes: Array<String>
        get() = StringUtils.split(
            getStringPreference(PREFS_NAME_SETTINGS, PREFS_ATTACHMENTS_FILETYPES, ""),
            PREFS_STRING_DELIMITER
        )

    /**
     * 0 when no Setup has supplied maxTotalAttachmentFileSize.
     */
    override var attachmentTotalMaxFileSize: Long
        get() = getLongPreference(PREFS_NAME_SETTINGS, PREFS_ATTACHMENTS_TOTAL_MAX_FILESIZE, 0)
        set(value) = saveLongPreference(PREFS_NAME_SETTINGS, PREFS_ATTACHMENTS_TOTAL_MAX_FILESIZE, value)

    override val actionUndoTimeout: Int
        get() = DEFAULT_ACTION_UNDO_TIMEOUT

    override var settingsMapEnabled: Boolean
        get() = getBooleanPreference(PREFS_NAME_SETTINGS, PREFS_KEY_SETTINGS_MAP_ENABLED, false)
        set(value) = saveBooleanPreference(PREFS_NAME_SETTINGS, PREFS_KEY_SETTINGS_MAP_ENABLED, value)

    override var keepAttachmentsInHistory: Boolean
        get() = getBooleanPreference(PREFS_NAME_SETTINGS, PREFS_KEY_KEEP_ATTACHMENTS_IN_HISTORY, false)
        set(value) = saveBooleanPreference(PREFS_NAME_SETTINGS, PREFS_KEY_KEEP_ATTACHMENTS_IN_HISTORY, value)

    override var keepFormRemarkPhotosInHistory: Boolean
        get() = getBooleanPreference(PREFS_NAME_SETTINGS, PREFS_KEY_KEEP_FORM_REMARK_PHOTOS_IN_HISTORY, false)
        set(value) = saveBooleanPreference(PREFS_NAME_SETTINGS, PREFS_KEY_KEEP_FORM_REMARK_PHOTOS_IN_HISTORY, value)

    override var keepSignatureInHistory: Boolean
        get() = getBooleanPreference(PREFS_NAME_SETTINGS, PREFS_KEY_KEEP_SIGNATURE_IN_HISTORY, false)
        set(value) = saveBooleanPreference(PREFS_NAME_SETTINGS, PREFS_KEY_KEEP_SIGNATURE_IN_HISTORY, value)

    /**
     * Defaults to true, unlike most flags here, so rooted devices are allowed until a Setup says
     * otherwise.
     */
    override var isRootedDeviceAllowed: Boolean
        get() = getBooleanPreference(PREFS_NAME_SETTINGS, PREFS_KEY_ALLOW_ROOTED_DEVICE, true)
        set(value) = saveBooleanPreference(PREFS_NAME_SETTINGS, PREFS_KEY_ALLOW_ROOTED_DEVICE, value)

    override var isGpsRequired: Boolean
        get() = getBooleanPreference(PREFS_NAME_SETTINGS, PREFS_KEY_REQUIRE_GPS, false)
        set(value) = saveBooleanPreference(PREFS_NAME_SETTINGS, PREFS_KEY_REQUIRE_GPS, value)

    override var isNetworkTimeRequired: Boolean
        get() = getBooleanPreference(PREFS_NAME_SETTINGS, PREFS_KEY_REQUIRE_NETWORK_TIME, false)
        set(value) = saveBooleanPreference(PREFS_NAME_SETTINGS, PREFS_KEY_REQUIRE_NETWORK_TIME, value)

    /**
     * Also defaults to true until save copies mobileSetup.isSavePhotoToGallery.
     */
    override var isSavePhotoToGallery: Boolean
        get() = getBooleanPreference(PREFS_NAME_SETTINGS, PREFS_KEY_SAVE_PHOTO_TO_GALLERY, true)
        set(value) = saveBooleanPreference(PREFS_NAME_SETTINGS, PREFS_KEY_SAVE_PHOTO_TO_GALLERY, value)

    /**
     * Stored as the enum's Int value and converted back with fromInt, with 0 as the stored
     * default. setTaskListSortField writes the same key with a raw Int.
     */
    override var taskListSortField: TaskListSortField
        get() = TaskListSortField.fromInt(getIntPreference(PREFS_NAME_SETTINGS,
            PREFS_KEY_TASK_LIST_SORT_FIELD,
            0
        ))
        set(sortField) = saveIntPreference(PREFS_NAME_SETTINGS, PREFS_KEY_TASK_LIST_SORT_FIELD, sortField.value)

    /**
     * save checks this flag and skips copying the server's filterBy into the sort field while it
     * is true. Nothing in this class sets it to true.
     */
    override var isTaskListSortFieldLocallyModified: Boolean
        get() = getBooleanPreference(PREFS_NAME_SETTINGS,
            PREFS_KEY_TASK_LIST_SORT_FIELD_IS_LOCALLY_MODIFIED,
            false
        )
        set(value) = saveBooleanPreference(PREFS_NAME_SETTINGS,
            PREFS_KEY_TASK_LIST_SORT_FIELD_IS_LOCALLY_MODIFIED,
            value
        )

    /**
     * Stored the same way as the sort field: the Int value on write and fromInt on read, with 0 as
     * default. setTaskListSortType writes this key too.
     */
    override var taskListSortType: TaskListSortType
        get() = TaskListSortType.fromInt(getIntPreference(PREFS_NAME_SETTINGS,
            PREFS_KEY_TASK_LIST_SORT_TYPE,
            0
        ))
        set(sortType) = saveIntPreference(PREFS_NAME_SETTINGS, PREFS_KEY_TASK_LIST_SORT_TYPE, sortType.value)

    /**
     * While true, save leaves the stored sort type alone instead of applying mobileSetup.sortBy.
     */
    override var isTaskListSortTypeLocallyModified: Boolean
        get() = getBooleanPreference(PREFS_NAME_SETTINGS,
            PREFS_KEY_TASK_LIST_SORT_TYPE_IS_LOCALLY_MODIFIED,
            false
        )
        set(value) = saveBooleanPreference(PREFS_NAME_SETTINGS,
            PREFS_KEY_TASK_LIST_SORT_TYPE_IS_LOCALLY_MODIFIED,
            value
        )

    /**
     * Reads 0 when unset, and save also writes 0 whenever a Setup has no purgeSetup.
     */
    override var mobileHistoryRetentionDaysBeforePurge: Int
        get() = getIntPreference(PREFS_NAME_SETTINGS, PREFS_KEY_MOBILE_HISTORY_RETENTION_DAYS_BEFORE_PURGE, 0)
        set(value) = saveIntPreference(
            PREFS_NAME_SETTINGS,
            PREFS_KEY_MOBILE_HISTORY_RETENTION_DAYS_BEFORE_PURGE,
            value
        )

    override var isUpdateAvailable: Boolean
        get() = getBooleanPreference(PREFS_NAME_SETTINGS, PREFS_KEY_IS_UPDATE_AVAILABLE, false)
        set(value) = saveBooleanPreference(PREFS_NAME_SETTINGS, PREFS_KEY_IS_UPDATE_AVAILABLE, value)

    override var isOtpEnabled: Boolean
        get() = getBooleanPreference(PREFS_NAME_SETTINGS, PREFS_KEY_IS_OTP_ENABLED, false)
        set(value) = saveBooleanPreference(PREFS_NAME_SETTINGS, PREFS_KEY_IS_OTP_ENABLED, value)

    override var otpTimeStepInSeconds: Long
        get() = getLongPreference(PREFS_NAME_SETTINGS, PREFS_KEY_OTP_TIME_STEP_IN_SECONDS, 0)
        set(value) = saveLongPreference(PREFS_NAME_SETTINGS, PREFS_KEY_OTP_TIME_STEP_IN_SECONDS, value)

    override var otpTimeStepInMillis: Long
        get() = getLongPreference(PREFS_NAME_SETTINGS, PREFS_KEY_OTP_TIME_STEP_IN_MILLIS, 0)
        set(value) = saveLongPreference(PREFS_NAME_SETTINGS, PREFS_KEY_OTP_TIME_STEP_IN_MILLIS, value)

    override var otpLength: Int
        get() = getIntPreference(PREFS_NAME_SETTINGS, PREFS_KEY_OTP_LENGTH, 0)
        set(value) = saveIntPreference(PREFS_NAME_SETTINGS, PREFS_KEY_OTP_LENGTH, value)

    /**
     * This getter and the two OTP strings below it have no default and can return null. save
     * assigns null to them when the Setup carries no otpSettings.
     */
    override var otpMessageFormat: String?
        get() = getStringPreference(PREFS_NAME_SETTINGS, PREFS_KEY_OTP_MESSAGE_FORMAT)
        set(value) = saveStringPreference(PREFS_NAME_SETTINGS, PREFS_KEY_OTP_MESSAGE_FORMAT, value)

    override var otpKey: String?
        get() = getStringPreference(PREFS_NAME_SETTINGS, PREFS_KEY_OTP_KEY)
        set(value) = saveStringPreference(PREFS_NAME_SETTINGS, PREFS_KEY_OTP_KEY, value)

    override var otpRequestRecipient: String?
        get() = getStringPreference(PREFS_NAME_SETTINGS, PREFS_KEY_OTP_REQUEST_RECIPIENT)
        set(value) = saveStringPreference(PREFS_NAME_SETTINGS, PREFS_KEY_OTP_REQUEST_RECIPIENT, value)

    /**
     * save never writes this key, so it stays false unless set through this property.
     */
    override var otpHasSmsFeature: Boolean
        get() = getBooleanPreference(PREFS_NAME_SETTINGS, PREFS_KEY_OTP_HAS_SMS_FEATURE, false)
        set(value) = saveBooleanPreference(PREFS_NAME_SETTINGS, PREFS_KEY_OTP_HAS_SMS_FEATURE, value)

    /**
     * Holds every path passed to addMigratedDb, each followed by a pipe, and starts as an empty
     * string.
     */
    override var migratedDbs: String
        get() = getStringPreference(PREFS_NAME_SETTINGS, PREFS_KEY_MIGRATED_DB, "")
        set(value) = saveStringPreference(PREFS_NAME_SETTINGS, PREFS_KEY_MIGRATED_DB, value)

    /**
     * A plain substring search over the whole joined string, not a comparison against each
     * pipe-separated entry.
     */
    override fun hasMigrated(dbPath: String) = migratedDbs.contains(dbPath)

    /**
     * Appends the path plus a trailing pipe: "" becomes "/x|", then "/x|/y|". The same path added
     * twice is stored twice.
     */
    override fun addMigratedDb(dbPath: String) {
        migratedDbs = "$migratedDbs$dbPath|"
    }


    /**
     * Stores the raw pipe-separated text, which geolocationByActivity later splits. It returns
     * this so calls can be chained.
     */
    override fun setGeolocationByActivity(
        activity: String
    ): SettingsDataSource {
        saveStringPreference(PREFS_NAME_SETTINGS,
            PREFS_MOBILE_PULL_AGENT_LOCATION_BY_ACTIVITY, activity
        )
        return this
    }

    override fun setAttachmentFileTypes(fileTypes: List<AttachmentFileType>): SettingsDataSource {
        // Entries whose fileExtension is null are dropped before joining, so [pdf, null, jpg] is
        // stored as "pdf,jpg" and an empty list is stored as "".
        val fileExtensions = fileTypes.filter { it.fileExtension != null }.map { it.fileExtension }
        saveStringPreference(PREFS_NAME_SETTINGS,
            PREFS_ATTACHMENTS_FILETYPES, StringUtils.join(fileExtensions, PREFS_STRING_DELIMITER)
        )
        return this
    }

    /**
     * Writes the raw Int under the sort-field key and leaves the locally-modified flag unchanged.
     */
    override fun setTaskListSortField(taskListSortFieldValue: Int): SettingsDataSource {
        saveIntPreference(PREFS_NAME_SETTINGS, PREFS_KEY_TASK_LIST_SORT_FIELD, taskListSortFieldValue)
        return this
    }

    /**
     * Same as setTaskListSortField but for the sort-type key.
     */
    override fun setTaskListSortType(taskListSortType: Int): SettingsDataSource {
        saveIntPreference(PREFS_NAME_SETTINGS, PREFS_KEY_TASK_LIST_SORT_TYPE, taskListSortType)
        return this
    }

    /**
     * Applies a whole server Setup and returns this. It does not write lastConfigModifiedDate or
     * either locally-modified flag.
     */
    override fun save(setup: Setup): SettingsDataSource {

        // These two !! checks run before any write, so a Setup missing mobileSetup or mapSettings
        // throws before any preference is changed.
        val mobileSetup = setup.mobileSetup!!
        val mapSettings = setup.mapSettings!!
        val otpSettings = setup.otpSettings
        val pullAgentsGeolocationSettings = mapSettings.pullMobileGeolocationSettings

        timeout = mobileSetup.mobileApplicationTimeout
        backgroundSubmissionTime = mobileSetup.backgroundSubmissionTime

        // When pull-geolocation settings are absent, the previously stored location time and
        // activity list are kept rather than reset.
        if (pullAgentsGeolocationSettings != null) {
            mobilePullAgentLocationTime = pullAgentsGeolocationSettings.mapPullAgentsGeolocationEvery

            if (pullAgentsGeolocationSettings.mapPullAgentsGeolocationByActivity != null) {
                // The activity string is only written when present, so a null value keeps the
                // earlier list.
                setGeolocationByActivity(pullAgentsGeolocationSettings.mapPullAgentsGeolocationByActivity!!)
            }
        }

        settingsMapEnabled = mapSettings.isMobileMapsEnabled
        isBarcodeScanEnabled = mobileSetup.isBarcodeScanEnabled
        isRootedDeviceAllowed = mobileSetup.isRootedDeviceAllowed
        isGpsRequired = mobileSetup.isRequireGps
        isNetworkTimeRequired = mobileSetup.isRequireNetworkTime
        keepAttachmentsInHistory = mobileSetup.isKeepAttachmentsInHistory
        keepFormRemarkPhotosInHistory = mobileSetup.isKeepFormRemarkPhotosInHistory
        keepSignatureInHistory = mobileSetup.isKeepSignatureInHistory
        isSavePhotoToGallery = mobileSetup.isSavePhotoToGallery

        // filterBy feeds the sort field and sortBy feeds the sort type. Each is skipped
        // independently while its local flag is true.
        if (!isTaskListSortFieldLocallyModified) setTaskListSortField(mobileSetup.filterBy)
        if (!isTaskListSortTypeLocallyModified) setTaskListSortType(mobileSetup.sortBy)

        val taskSetup = setup.taskSetup
        taskSetup?.attachmentFileTypes.ifNotNull { setAttachmentFileTypes(it) }
        // The size is widened with toLong to fit the Long-typed property.
        taskSetup?.maxTotalAttachmentFileSize.ifNotNull { attachmentTotalMaxFileSize = it.toLong() }

        val purgeSetup = setup.purgeSetup
        // A missing purgeSetup or retention value resets retention to 0 instead of keeping the old
        // value.
        mobileHistoryRetentionDaysBeforePurge = purgeSetup?.purgeMobileHistoryRetentionInDays ?: 0

        // Without otpSettings, OTP is stored as disabled with a 3-minute step (180 s / 180000 ms),
        // a length of 6, and null message format, key and recipient.
        isOtpEnabled = otpSettings?.enabled ?: false
        otpTimeStepInSeconds = TimeUnit.MINUTES.toSeconds(otpSettings?.expirationInMinutes?.toLong() ?: 3L)
        otpTimeStepInMillis = TimeUnit.MINUTES.toMillis(otpSettings?.expirationInMinutes?.toLong() ?: 3L)
        otpLength = otpSettings?.length ?: 6
        otpMessageFormat = otpSettings?.messageFormat
        otpKey = otpSettings?.secretKey
        otpRequestRecipient = otpSettings?.smsReceiver

        return this
    }

    /**
     * A null date is stored as an empty string, which lastConfigModifiedDate then reads back
     * instead of null.
     */
    override fun setLastConfigModifiedDate(lastConfigModifiedDate: Date?): SettingsDataSource {
        saveStringPreference(
            PREFS_NAME_SETTINGS,
            PREFS_KEY_IS_LASTMODIFIED_CONFIG_BUNDLE,
            if (lastConfigModifiedDate != null) DateTimeUtil.convertDateToStringUTCFormat(
                lastConfigModifiedDate
            ) else ""
        )
        return this
    }

}

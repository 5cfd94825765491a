package com.cynovio.holmes.data.source

import com.cynovio.holmes.commons.data.source.LoadDataCallback

/**
 * load and loadDefaults report completion only, through a Void callback. Batch sizes, thresholds
 * and intervals are Long; request timeouts are in seconds and locationMaxAgeInMillis in
 * milliseconds. hasOtp and the link flags are nullable, so callers must handle an unset value.
 */
interface RemoteConfigDataSource {

    /**
     * Load configuration
     */
    fun load(callback: LoadDataCallback<Void>)

    /**
     * Whether this is a pre-release
     */
    val isPreRelease: Boolean

    /**
     * Reference data table batch size
     */
    val referenceDataTableBatchSize: Long

    /**
     * Reference data value batch size
     */
    val referenceDataValueBatchSize: Long

    /**
     * Log level
     */
    val logLevel: Int

    /**
     * Ping interval
     */
    val pingInterval: Long

    /**
     * Notification days validity
     */
    val notificationDaysValidity: Int

    /**
     * Task upload batch size
     */
    val taskUploadBatchSize: Int

    /**
     * Message poll interval
     */
    val messagePollInterval: Long

    /**
     * Refdata threshold
     */
    val refDataValueDumpThreshold: Long

    /**
     * Message Contacts Poll interval
     */
    val messagePollIntervalContacts: Long

    /**
     * Conversation Poll interval
     */
    val messagePollIntervalConversation: Long

    /**
     * Maximum log file size
     */
    val maxLogFileSize: Long

    /**
     * Max age of a  location to be used
     */
    val locationMaxAgeInMillis: Long

    /**
     * Force activation of Log File
     */
    fun isLogFileEnabled(): Boolean

    /**
     * Bugfender Key
     */
    val bugfenderKey: String

    /**
     * Diagnostics Key
     */
    val diagnosticsKey: String

    /**
     * Load defaults parameters
     */
    fun loadDefaults(callback: LoadDataCallback<Void>)


    /**
     * Whether analytics is enabled
     */
    fun isAnalyticsEnabled(): Boolean

    /**
     * Tenant key
     */
    val tenantKey: String

    /**
     * Default urls
     */
    val apiUrl: String

    /**
     * Authentication server url, grouped with apiUrl under the default urls.
     */
    val authUrl: String

    val cormantUrl: String

    val learnMoreUrl: String

    val trialUrl: String

    /**
     * Support contact, kept with the default urls.
     */
    val supportEmail: String

    /**
     * Default client id and secret
     */
    val authClientId: String

    /**
     * Secret paired with authClientId above as the default client credentials.
     */
    val authClientSecret: String

    /**
     * Check if OTP is available
     */
    val hasOtp: Boolean?

    /**
     * Show the login links
     */
    val showLogInLinks: Boolean?

    /**
     * Show the 'Privacy Policy' link on the About screen
     */
    val showPrivacyPolicyLink: Boolean?

    /**
     * Sample file
     */
    val sampleFile: String

    /**
     * Last fetch remote config status (if fetched)
     */
    fun getLastFetchStatus(): String

    /**
     * Last fetch time for the remote config (if fetched)
     */
    fun getLastFetchTime(): Long

    /**
     * Get Config id for the remote config (if fetched)
     */
    fun getConfigId(): String

    /**
     * Get task maximum download size
     */
    fun getTaskDownloadSize(): Long


    /**
     * Get high latency request timeout
     */
    fun getHighLatencyRequestTimeoutInSeconds(): Long

    /**
     * Get low latency request timeout
     */
    fun getLowLatencyRequestTimeoutInSeconds(): Long

}

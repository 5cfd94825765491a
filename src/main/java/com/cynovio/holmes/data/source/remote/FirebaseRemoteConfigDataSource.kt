/*
 * Exposes app settings from Firebase Remote Config, reading each value from the currently active
 * config on every access rather than caching it. Most properties read one key each. The log and
 * network settings are stored as JSON strings and parsed into LogParams and NetworkParams on every
 * read. load fetches and activates new values, and on failure can apply an XML defaults resource
 * supplied through the second constructor; loadDefaults applies that resource without fetching.
 * Values read before either call completes reflect whatever config happens to be active at that
 * moment.
 */
package com.cynovio.holmes.data.source.remote

import com.cynovio.holmes.commons.data.source.LoadDataCallback
import com.cynovio.holmes.commons.util.GsonUtil
import com.cynovio.holmes.data.source.RemoteConfigDataSource
import com.cynovio.holmes.model.LogParams
import com.cynovio.holmes.model.NetworkParams
import com.google.firebase.remoteconfig.FirebaseRemoteConfig

class FirebaseRemoteConfigDataSource : RemoteConfigDataSource {

    /**
     * A single shared instance, so activation or defaults applied here are also seen by any other
     * code that uses FirebaseRemoteConfig.getInstance().
     */
    private val remoteConfig: FirebaseRemoteConfig = FirebaseRemoteConfig.getInstance()

    constructor()

    /**
     * Takes the resource id of the XML defaults used by load and loadDefaults. The secondary
     * constructor body runs after all property initializers, so this assignment is not overwritten
     * by the null initializer of defaultsXml declared further down.
     */
    constructor(defaults: Int) {
        this.defaultsXml = defaults
    }

    override val authClientSecret: String
        get() = remoteConfig.getString(KEY_AUTH_CLIENT_SECRET)

    override val authClientId: String
        get() = remoteConfig.getString(KEY_AUTH_CLIENT_ID)

    override val authUrl: String
        get() = remoteConfig.getString(KEY_USE_AUTH_URL)

    override val apiUrl: String
        get() = remoteConfig.getString(KEY_API_URL)

    override fun getTaskDownloadSize(): Long
        = remoteConfig.getLong(KEY_TASK_DOWNLOAD_BATCH_SIZE)

    /**
     * Backed by the parsed log_params JSON rather than by its own key, so it follows LogParams's
     * default when that JSON is missing or unparseable.
     */
    override val maxLogFileSize: Long
        get() = logParams.maxLogFileSize

    override fun isAnalyticsEnabled(): Boolean
        = remoteConfig.getBoolean(KEY_ANALYTICS_ENABLED)

    override val referenceDataTableBatchSize: Long
        get() = remoteConfig.getLong(KEY_REFERENCE_DATA_TABLE_BATCH_SIZE)

    override val referenceDataValueBatchSize: Long
        get() = remoteConfig.getLong(KEY_REFERENCE_DATA_VALUE_BATCH_SIZE)

    override val tenantKey: String
        get() = remoteConfig.getString(KEY_TENANT_KEY)

    override fun isLogFileEnabled(): Boolean
        = logParams.logFileEnabled

    override val logLevel: Int
        get() = logParams.logLevel

    override val bugfenderKey: String
        get() = logParams.bugfenderKey

    /**
     * Read directly from the Boolean getter, so in practice the value is never null even though
     * the type allows it.
     */
    override val showLogInLinks: Boolean?
        get() = remoteConfig.getBoolean(KEY_SHOW_LOGIN_LINKS)

    override val showPrivacyPolicyLink: Boolean?
        get() = remoteConfig.getBoolean(KEY_SHOW_PRIVACY_POLICY_LINK)

    override val hasOtp: Boolean?
        get() = remoteConfig.getBoolean(KEY_HAS_OTP)

    override val pingInterval: Long
        get() = remoteConfig.getLong(KEY_PING_INTERVAL)

    override val messagePollIntervalContacts: Long
        get() = remoteConfig.getLong(KEY_MESSAGE_POLL_INTERVAL_CONTACTS)

    override val messagePollIntervalConversation: Long
        get() = remoteConfig.getLong(KEY_MESSAGE_POLL_INTERVAL_CONVERSATION)

    override val messagePollInterval: Long
        get() = remoteConfig.getLong(KEY_MESSAGE_POLL_INTERVAL)

    override val learnMoreUrl: String
        get() = remoteConfig.getString(KEY_LEARN_MORE_URL)

    override val trialUrl: String
        get() = remoteConfig.getString(KEY_TRIAL_URL)

    override val cormantUrl: String
        get() = remoteConfig.getString(KEY_CORMANT_URL)

    override fun getConfigId(): String
        = remoteConfig.getString(KEY_CONFIG_ID)

    override val isPreRelease: Boolean
        get() = remoteConfig.getBoolean(KEY_IS_PRE_RELEASE)

    /**
     * Remote Config stores this as a long; toInt keeps only the low 32 bits, so a value above
     * Int.MAX_VALUE would not survive intact.
     */
    override val notificationDaysValidity: Int
        get() = remoteConfig.getLong(KEY_NOTIFICATION_DAYS_VALIDITY).toInt()

    override val diagnosticsKey: String
        get() = remoteConfig.getString(KEY_DIAGNOSTICS_KEY)

    override val supportEmail: String
        get() = remoteConfig.getString(KEY_CORMANT_SUPPORT_EMAIL)

    override val refDataValueDumpThreshold: Long
        get() = remoteConfig.getLong(REFDATA_THRESHOLD_KEY)

    /**
     * This and the next three members re-read and re-parse network_params on every call, each
     * falling back to NetworkParams() defaults.
     */
    override val sampleFile: String
        get() = networkParams.speedTestSampleFile

    override fun getHighLatencyRequestTimeoutInSeconds(): Long
        = networkParams.highLatencyRequestTimeoutInSeconds

    override fun getLowLatencyRequestTimeoutInSeconds(): Long
        = networkParams.lowLatencyRequestTimeoutInSeconds

    override val taskUploadBatchSize: Int
        get() = networkParams.taskUploadBatchSize

    override val locationMaxAgeInMillis: Long
        get() = remoteConfig.getLong(KEY_MAX_LOCATION_AGE)

    /**
     * Turns the library's status constant into a readable label; any constant not listed here maps
     * to "Unknown".
     */
    override fun getLastFetchStatus(): String {
            val info = remoteConfig.info
            return when (info.lastFetchStatus) {
                FirebaseRemoteConfig.LAST_FETCH_STATUS_NO_FETCH_YET -> "No Fetch Yet"
                FirebaseRemoteConfig.LAST_FETCH_STATUS_FAILURE -> "Failure"
                FirebaseRemoteConfig.LAST_FETCH_STATUS_THROTTLED -> "Throttled"
                FirebaseRemoteConfig.LAST_FETCH_STATUS_SUCCESS -> "Success"
                else -> "Unknown"
            }
        }

    override fun getLastFetchTime(): Long {
            val info = remoteConfig.info
            return info.fetchTimeMillis
        }

    /**
     * Stays null when the no-argument constructor is used, which makes both fallback paths report
     * "Default not provided".
     */
    private var defaultsXml: Int? = null

    /**
     * Parses on every access with no caching, so maxLogFileSize, isLogFileEnabled, logLevel and
     * bugfenderKey each parse separately. When the parse yields null, a default-constructed
     * LogParams is returned, so callers never see null.
     */
    private val logParams: LogParams
        get() {
            val json = remoteConfig.getString(KEY_LOG_PARAMS)
            val logParams = GsonUtil.fromJson(json, LogParams::class.java, null)
            return logParams ?: LogParams()
        }

    private val networkParams: NetworkParams
        get() {
            val json = remoteConfig.getString(KEY_NETWORK_PARAMS)
            val networkParams = GsonUtil.fromJson(json, NetworkParams::class.java, null)
            return networkParams ?: NetworkParams()
        }

    /**
     * Completes asynchronously through the callback. Apart from the one exception below, onFailure
     * is the only outcome unless the fetch succeeds, even when defaults are applied.
     */
    override fun load(callback: LoadDataCallback<Void>) {
        val info = remoteConfig.info
        val configSettings = info.configSettings
        // three hours outside developer mode
        val minimumFetchIntervalInSeconds = if (configSettings.isDeveloperModeEnabled) {
            0L
        } else
            10800L
        remoteConfig.fetch(minimumFetchIntervalInSeconds)
                .addOnCompleteListener { task ->
                    if (task.isSuccessful) {
                        // Fetched values only become visible to the getters once activated;
                        // without this step they would keep returning the previously active
                        // values.
                        remoteConfig.activateFetched()
                        callback.onSuccess(null)
                    } else {
                        // With no defaults resource there is nothing to fall back on, so the
                        // failure is reported and the listener returns before setDefaults.
                        if (defaultsXml == null) {
                            callback.onFailure(Exception("Default not provided"))
                            return@addOnCompleteListener
                        }
                        // Applies the resource defaults so the getters return usable values, yet
                        // onFailure still follows so callers know the fetch itself failed.
                        remoteConfig.setDefaults(defaultsXml!!)
                        val exp = Exception("Fetch failed")
                        callback.onFailure(exp)
                    }
                }
    }

    /**
     * Runs synchronously and does no fetch, so it completes before returning; it fails only when
     * no defaults resource was supplied.
     */
    override fun loadDefaults(callback: LoadDataCallback<Void>) {
        if (defaultsXml != null) {
            remoteConfig.setDefaults(defaultsXml!!)
            callback.onSuccess(null)
        } else {
            val exp = Exception("Default not provided")
            callback.onFailure(exp)
        }
    }

    /**
     * These names must match the parameter keys used on the server and in the defaults XML, or the
     * getters will return the library's static defaults.
     */
    companion object {

        // Keys used in defaults
        private const val KEY_API_URL = "api_url"
        private const val KEY_TASK_DOWNLOAD_BATCH_SIZE = "task_download_batch_size"
        private const val KEY_MAX_LOG_FILE_SIZE = "max_log_file_size"
        private const val KEY_ANALYTICS_ENABLED = "analytics_enabled"
        private const val KEY_REFERENCE_DATA_TABLE_BATCH_SIZE = "reference_data_table_batch_size"
        private const val KEY_REFERENCE_DATA_VALUE_BATCH_SIZE = "reference_data_value_batch_size"
        private const val KEY_TENANT_KEY = "tenant_key"
        private const val KEY_USE_AUTH_URL = "auth_url"
        private const val KEY_AUTH_CLIENT_ID = "auth_client_id"
        private const val KEY_AUTH_CLIENT_SECRET = "auth_client_secret"
        private const val KEY_LOG_FILE_ENABLED = "log_file_enabled"
        private const val KEY_LOG_LEVEL = "log_level"
        private const val KEY_LOG_PARAMS = "log_params"
        private const val KEY_NETWORK_PARAMS = "network_params"
        private const val KEY_SHOW_LOGIN_LINKS = "login_links_show"
        private const val KEY_SHOW_PRIVACY_POLICY_LINK = "privacy_policy_shown"
        private const val KEY_HAS_OTP = "has_otp"
        private const val KEY_PING_INTERVAL = "ping_interval"
        private const val KEY_MESSAGE_POLL_INTERVAL_CONTACTS = "message_poll_interval_contacts"

        private const val KEY_MESSAGE_POLL_INTERVAL_CONVERSATION = "message_poll_interval_conversation"
        private const val KEY_MESSAGE_POLL_INTERVAL = "message_poll_interval"
        private const val KEY_LEARN_MORE_URL = "learn_more_url"
        private const val KEY_TRIAL_URL = "trial_url"
        private const val KEY_CORMANT_URL = "cormant_url"
        private const val KEY_CONFIG_ID = "config_id"
        private const val KEY_NOTIFICATION_DAYS_VALIDITY = "notification_days_validity"
        private const val KEY_DIAGNOSTICS_KEY = "diagnostics_key"
        private const val KEY_CORMANT_SUPPORT_EMAIL = "support_email"
        private const val KEY_IS_PRE_RELEASE = "prerelease_env"
        private const val REFDATA_THRESHOLD_KEY = "reference_data_value_dump_threshold"
        private const val KEY_MAX_LOCATION_AGE = "max_location_age_in_millis"
    }
}

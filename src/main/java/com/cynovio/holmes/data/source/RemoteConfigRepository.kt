package com.cynovio.holmes.data.source

import com.cynovio.holmes.commons.data.source.LoadDataCallback

/**
 * Every member forwards to the wrapped RemoteConfigDataSource with no caching, defaulting or
 * conversion. Values are whatever that source holds at call time, so reading twice can give
 * different results after a load.
 */
class RemoteConfigRepository(private val firebaseRemoteConfig: RemoteConfigDataSource) :
    RemoteConfigDataSource {
    override fun getAuthClientSecret(): String {
        return firebaseRemoteConfig.getAuthClientSecret()
    }

    override fun getAuthClientId(): String {
        return firebaseRemoteConfig.getAuthClientId()
    }

    override fun getAuthUrl(): String {
        return firebaseRemoteConfig.getAuthUrl()
    }

    override fun getApiUrl(): String {
        return firebaseRemoteConfig.getApiUrl()
    }

    override fun getTaskDownloadSize(): Long {
        return firebaseRemoteConfig.getTaskDownloadSize()
    }

    override fun getMaxLogFileSize(): Long {
        return firebaseRemoteConfig.getMaxLogFileSize()
    }

    override fun isAnalyticsEnabled(): Boolean {
        return firebaseRemoteConfig.isAnalyticsEnabled()
    }

    override fun getReferenceDataTableBatchSize(): Long {
        return firebaseRemoteConfig.getReferenceDataTableBatchSize()
    }

    override fun getReferenceDataValueBatchSize(): Long {
        return firebaseRemoteConfig.getReferenceDataValueBatchSize()
    }

    override fun getTenantKey(): String {
        return firebaseRemoteConfig.getTenantKey()
    }

    override fun isLogFileEnabled(): Boolean {
        return firebaseRemoteConfig.isLogFileEnabled()
    }

    override fun getLogLevel(): Int {
        return firebaseRemoteConfig.getLogLevel()
    }

    override fun getBugfenderKey(): String {
        return firebaseRemoteConfig.getBugfenderKey()
    }

    /**
     * A null result is passed through as is. No default is applied in this layer, so callers must
     * decide what null means; the same holds for the two getters below.
     */
    override fun getShowLogInLinks(): Boolean? {
        return firebaseRemoteConfig.getShowLogInLinks()
    }

    override fun getShowPrivacyPolicyLink(): Boolean? {
        return firebaseRemoteConfig.getShowPrivacyPolicyLink()
    }

    override fun getHasOtp(): Boolean? {
        return firebaseRemoteConfig.getHasOtp()
    }

    override fun getPingInterval(): Long {
        return firebaseRemoteConfig.getPingInterval()
    }

    override fun getMessagePollInterval(): Long {
        return firebaseRemoteConfig.getMessagePollInterval()
    }

    override fun getMessagePollIntervalContacts(): Long {
        return firebaseRemoteConfig.getMessagePollIntervalContacts()
    }

    override fun getMessagePollIntervalConversation(): Long {
        return firebaseRemoteConfig.getMessagePollIntervalConversation()
    }

    override fun getLearnMoreUrl(): String {
        return firebaseRemoteConfig.getLearnMoreUrl()
    }

    override fun getTrialUrl(): String {
        return firebaseRemoteConfig.getTrialUrl()
    }

    override fun getCormantUrl(): String {
        return firebaseRemoteConfig.getCormantUrl()
    }

    override fun getConfigId(): String {
        return firebaseRemoteConfig.getConfigId()
    }

    override fun isPreRelease(): Boolean {
        return firebaseRemoteConfig.isPreRelease()
    }

    override fun getLastFetchStatus(): String {
        return firebaseRemoteConfig.getLastFetchStatus()
    }

    override fun getDiagnosticsKey(): String {
        return firebaseRemoteConfig.getDiagnosticsKey()
    }

    override fun getSupportEmail(): String {
        return firebaseRemoteConfig.getSupportEmail()
    }

    override fun getLastFetchTime(): Long {
        return firebaseRemoteConfig.getLastFetchTime()
    }

    override fun getNotificationDaysValidity(): Int {
        return firebaseRemoteConfig.getNotificationDaysValidity()
    }

    override fun getRefDataValueDumpThreshold(): Long {
        return firebaseRemoteConfig.getRefDataValueDumpThreshold()
    }

    override fun getSampleFile(): String {
        return firebaseRemoteConfig.getSampleFile()
    }

    override fun getLocationMaxAgeInMillis(): Long {
        return firebaseRemoteConfig.getLocationMaxAgeInMillis()
    }

    /**
     * The unit is in the name: seconds here, while location max age is in milliseconds. Nothing
     * converts between them in this class.
     */
    override fun getHighLatencyRequestTimeoutInSeconds(): Long {
        return firebaseRemoteConfig.getHighLatencyRequestTimeoutInSeconds()
    }

    override fun getLowLatencyRequestTimeoutInSeconds(): Long {
        return firebaseRemoteConfig.getLowLatencyRequestTimeoutInSeconds()
    }

    override fun getTaskUploadBatchSize(): Int {
        return firebaseRemoteConfig.getTaskUploadBatchSize()
    }

    /**
     * The callback goes straight to the wrapped source. This class neither waits for nor observes
     * the outcome, so success and failure reach the caller only through that callback.
     */
    override fun load(callback: LoadDataCallback<Void>) {
        firebaseRemoteConfig.load(callback)
    }

    /**
     * This forwards the same way as load. Any difference between fetched and default values is
     * decided by the wrapped source.
     */
    override fun loadDefaults(callback: LoadDataCallback<Void>) {
        firebaseRemoteConfig.loadDefaults(callback)
    }

}

/*
 * Serves remote configuration values by passing every property read and method call on to one
 * wrapped RemoteConfigDataSource, adding no caching, defaults or conversion. That wrapped source
 * is the class's only state and is never replaced after construction. Because each property has a
 * custom getter rather than a stored value, every read goes to the delegate again, so values
 * change whenever the delegate's values change. Any call order the delegate needs before reading,
 * such as loading first, applies here unchanged.
 */
package com.cynovio.holmes.data.source

import com.cynovio.holmes.commons.data.source.LoadDataCallback

/**
 * Any RemoteConfigDataSource implementation can be passed here, whatever the parameter name
 * suggests; every member below reads from it.
 */
class RemoteConfigRepository(private val firebaseRemoteConfig: RemoteConfigDataSource) :
    RemoteConfigDataSource {
    /**
     * Like every getter in this class, this is evaluated on each access, so a value read before
     * and after a load can differ.
     */
    override val authClientSecret: String get() {
        return firebaseRemoteConfig.authClientSecret
    }

    override val authClientId: String get() {
        return firebaseRemoteConfig.authClientId
    }

    override val authUrl: String get() {
        return firebaseRemoteConfig.authUrl
    }

    override val apiUrl: String get() {
        return firebaseRemoteConfig.apiUrl
    }

    /**
     * Only forwards the call, so units and fallback values are whatever the delegate returns.
     */
    override fun getTaskDownloadSize(): Long {
        return firebaseRemoteConfig.getTaskDownloadSize()
    }

    override val maxLogFileSize: Long get() {
        return firebaseRemoteConfig.maxLogFileSize
    }

    override fun isAnalyticsEnabled(): Boolean {
        return firebaseRemoteConfig.isAnalyticsEnabled()
    }

    override val referenceDataTableBatchSize: Long get() {
        return firebaseRemoteConfig.referenceDataTableBatchSize
    }

    override val referenceDataValueBatchSize: Long get() {
        return firebaseRemoteConfig.referenceDataValueBatchSize
    }

    override val tenantKey: String get() {
        return firebaseRemoteConfig.tenantKey
    }

    override fun isLogFileEnabled(): Boolean {
        return firebaseRemoteConfig.isLogFileEnabled()
    }

    override val logLevel: Int get() {
        return firebaseRemoteConfig.logLevel
    }

    override val bugfenderKey: String get() {
        return firebaseRemoteConfig.bugfenderKey
    }

    /**
     * The nullable value is returned as is: a null from the delegate reaches callers and is not
     * turned into false here.
     */
    override val showLogInLinks: Boolean? get() {
        return firebaseRemoteConfig.showLogInLinks
    }

    override val showPrivacyPolicyLink: Boolean? get() {
        return firebaseRemoteConfig.showPrivacyPolicyLink
    }

    override val hasOtp: Boolean? get() {
        return firebaseRemoteConfig.hasOtp
    }

    override val pingInterval: Long get() {
        return firebaseRemoteConfig.pingInterval
    }

    override val messagePollInterval: Long get() {
        return firebaseRemoteConfig.messagePollInterval
    }

    override val messagePollIntervalContacts: Long get() {
        return firebaseRemoteConfig.messagePollIntervalContacts
    }

    override val messagePollIntervalConversation: Long get() {
        return firebaseRemoteConfig.messagePollIntervalConversation
    }

    override val learnMoreUrl: String get() {
        return firebaseRemoteConfig.learnMoreUrl
    }

    override val trialUrl: String get() {
        return firebaseRemoteConfig.trialUrl
    }

    override val cormantUrl: String get() {
        return firebaseRemoteConfig.cormantUrl
    }

    override fun getConfigId(): String {
        return firebaseRemoteConfig.getConfigId()
    }

    override val isPreRelease: Boolean get() {
        return firebaseRemoteConfig.isPreRelease
    }

    /**
     * Fetch status and time describe the delegate's own fetches; this class keeps no record of
     * them.
     */
    override fun getLastFetchStatus(): String {
        return firebaseRemoteConfig.getLastFetchStatus()
    }

    override val diagnosticsKey: String get() {
        return firebaseRemoteConfig.diagnosticsKey
    }

    override val supportEmail: String get() {
        return firebaseRemoteConfig.supportEmail
    }

    override fun getLastFetchTime(): Long {
        return firebaseRemoteConfig.getLastFetchTime()
    }

    override val notificationDaysValidity: Int get() {
        return firebaseRemoteConfig.notificationDaysValidity
    }

    override val refDataValueDumpThreshold: Long get() {
        return firebaseRemoteConfig.refDataValueDumpThreshold
    }

    override val sampleFile: String get() {
        return firebaseRemoteConfig.sampleFile
    }

    override val locationMaxAgeInMillis: Long get() {
        return firebaseRemoteConfig.locationMaxAgeInMillis
    }

    /**
     * Units follow the method names; no conversion or bounds are applied here, so a zero or
     * negative value from the delegate is returned unchanged.
     */
    override fun getHighLatencyRequestTimeoutInSeconds(): Long {
        return firebaseRemoteConfig.getHighLatencyRequestTimeoutInSeconds()
    }

    override fun getLowLatencyRequestTimeoutInSeconds(): Long {
        return firebaseRemoteConfig.getLowLatencyRequestTimeoutInSeconds()
    }

    override val taskUploadBatchSize: Int get() {
        return firebaseRemoteConfig.taskUploadBatchSize
    }

    /**
     * The caller's callback is handed over unwrapped, so its success or failure signal comes
     * entirely from the delegate's load.
     */
    override fun load(callback: LoadDataCallback<Void>) {
        firebaseRemoteConfig.load(callback)
    }

    /**
     * Same forwarding as load, so which values later reads see after completion depends only on
     * the delegate.
     */
    override fun loadDefaults(callback: LoadDataCallback<Void>) {
        firebaseRemoteConfig.loadDefaults(callback)
    }

}

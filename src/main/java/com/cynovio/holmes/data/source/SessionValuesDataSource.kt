package com.cynovio.holmes.data.source

import android.location.Location

import java.util.Date

/**
 * Holds session values.
 */

interface SessionValuesDataSource {
    /*
   * current location obtained for activity logging on tasks.
   */
    fun getCurrentLocation(locationMaxAgeInMillis: Long? = null): Location?

    /**
     * Last modified date of the app config, used to track changes in the config
     * to be able to refresh the app with the newer info.
     */
    @Deprecated("use settingsdatasource")
    val lastConfigModifiedDate: String?
    var isLoggedIn: Boolean
    /**
     * This flag is held separately from isLoggedIn, so the two can differ.
     */
    var isLoggedInOnline: Boolean
    /**
     * agentName is non-null, unlike firstName and lastName. Implementations must therefore always
     * return a value.
     */
    var agentName: String
    // try to use this instead of agentName
    var firstName: String?
    var lastName: String?
    var agentId: String?
    var tenantId: String?
    var baseUrl: String?
    var isWebVersionChecked: Boolean
    var isWebViewEnabled: Boolean
    var isFreshInstall: Boolean
    // to store the form fragment screen id
    var taskScreenId: String?
    var lastUserName: String?
    var lastPassword: String?

    /*
   * FCM token and status
   */
    var fcmRegistrationId: String?
    var isFcmRegistionSentToWeb: Boolean
    /**
     * deviceUniqueIdentifier and deviceId are separate properties. Setting one does not change the
     * other in this interface.
     */
    var deviceUniqueIdentifier: String?
    // Flag to check if the app is active and focus on it
    var isAppOnFocus: Boolean
    var appCompatFlags: Int
    // whether to show the internet connection failure msg to user
    var isDismissedInternetConnectionMessage: Boolean
    var deviceId: String?
    var userKey: String?
    var tenantKey: String?
    var serviceGroupId: String?
    var userMapEnabled: Boolean
    var otpRequestId: String?
    var keyOtp: String?
    var isMessagingEnabled: Boolean
    /**
     * Config update indicator
     */
    @Deprecated("use settingsdatasource")
    fun setLastConfigModifiedDate(lastConfigModifiedDate: Date?): SessionValuesDataSource

    /**
     * This is a plain flag, independent of the deprecated lastConfigModifiedDate members. Nothing
     * here sets it when the date changes.
     */
    var isConfigUpdated: Boolean

    var urlSuccess: String?

    fun setCurrentLocation(location: Location?)

    fun resetDismissedInternetConnectionMessage()
}

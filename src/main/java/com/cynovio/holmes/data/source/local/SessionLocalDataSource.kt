/*
 * Keeps session state (login, tenant, agent details and feature switches) as key-value preferences
 * under one preference name, reading and writing through the inherited HolmesPreferences helpers
 * on every property access. A few values live only in memory: the focus flag, the current
 * location, the agent name override and the fresh-install field. Callers reach it through
 * getInstance, which lazily creates one shared instance and keeps it for the life of the process.
 * The stored password is either kept as given or encrypted with DESCryptor seeded by baseUrl,
 * chosen by a bit in appCompatFlags. So baseUrl and the flags should be in place before the
 * password is written or read.
 */
package com.cynovio.holmes.data.source.local

import android.content.Context
import android.location.Location
import android.text.TextUtils
import com.cynovio.holmes.commons.logs.Logger
import com.cynovio.holmes.commons.security.DESCryptor
import com.cynovio.holmes.commons.util.HolmesPreferences
import com.cynovio.holmes.commons.util.sinceFormatted
import com.cynovio.holmes.data.source.SessionValuesDataSource
import com.cynovio.holmes.presentation.LocationAwareApplication
import com.cynovio.holmes.presentation.splash.model.AppCompatFlags
import com.cynovio.holmes.util.DateTimeUtil
import java.util.Date

/**
 * The private constructor forces creation through getInstance, so every caller shares the same
 * preference-backed object.
 */
class SessionLocalDataSource private constructor(context: Context) : HolmesPreferences(context), SessionValuesDataSource{
    companion object {
        private val TAG = SessionLocalDataSource::class.java.name
        /**
         * Every key below is stored under this single preference name.
         */
        private val PREFS_NAME_SESSION = "Session"
        private val PREFS_KEY_LAST_USERNAME = "LastUserName"
        private val PREFS_KEY_LAST_PASSWORD = "LastPassword"

        private val PREFS_KEY_LOGGED_IN = "UserLoggedIn"
        private val PREFS_KEY_IS_USER_ONLINE = "IsUserOnline"
        private val PREFS_KEY_USER_KEY = "UserKey"
        private val PREFS_KEY_DEVICE_ID = "DeviceId"
        private val PREFS_KEY_TENANT_KEY = "TenantKey"
        private val PREFS_KEY_TENANT_ID = "TenantId"
        private val PREFS_KEY_OTP = "Otp"
        private val PREFS_KEY_OTP_REQUEST_ID = "OtpRequestId"
        private val PREFS_KEY_AGENT_FIRSTNAME = "AgentFirstName"
        private val PREFS_KEY_AGENT_LASTNAME = "AgentLastName"
        private val PREFS_KEY_AGENT_ID = "AgentId"
        private val PREFS_KEY_APIURL = "ApiUrl"
        private val PREFS_KEY_FCM_TOKEN_ID = "FCM_TOKEN"
        private val PREFS_KEY_DEVICE_UNIQUE_IDENTIFIER = "DeviceIdentifier"
        private val PREFS_KEY_FCM_TOKEN_REGISTERED = "FCM_TOKEN_REGISTERED"
        private val SERVICE_GROUP_ID = "ServiceGroupId"
        private val TASK_SCREEN_ID = "TaskScreenId"
        private val PREFS_KEY_IS_SUCCESS_URL = "IsSuccessURL"
        private val PREFS_KEY_USER_MAP_ENABLED = "MapEnabled"
        private val PREFS_KEY_IS_MESSAGING_ENABLED = "IsMessagingEnabled"
        private val PREFS_KEY_IS_WEB_VIEW_ENABLED = "IsWebViewEnabled"
        private val PREFS_KEY_IS_LASTMODIFIED_CONFIG_BUNDLE = "lastModifiedConfigBundle"
        private val PREFS_KEY_APP_ON_FOCUS = "isAppOnFocus"                                 //Flag to check if HOLMES is active in foreground.
        private val PREFS_KEY_NO_INTERNET_CONNECTION_DIMISSED = "NoInternetConnectionDismissed"
        private val PREFS_APP_VERSION_UPDATE_COMPATIBLE = "setIsWebVersionChecked"
        private val PREFS_APP_COMPAT_FLAG = "AppCompatFlag"
        private val PREFS_KEY_CONFIG_UPDATED = "ConfigUpdated"

        /**
         * Typed as the interface, so callers only see SessionValuesDataSource members.
         */
        private var sessionInstance: SessionValuesDataSource? = null

        /**
         * JvmOverloads gives Java callers a no-argument overload. Only the first call creates the
         * instance, so the context passed later is ignored. With no context on that first call,
         * LocationAwareApplication.context is used instead.
         */
        @JvmOverloads
        fun getInstance(context: Context? = null): SessionValuesDataSource{
            if(sessionInstance == null){
                sessionInstance = if(context != null){
                    SessionLocalDataSource(context)
                }else{
                    SessionLocalDataSource(LocationAwareApplication.context)
                }
            }

            return sessionInstance!!
        }
    }

    /**
     * Not persisted: starts false in each new instance and is lost when the process ends.
     */
    override var isAppOnFocus: Boolean = false

    override var isLoggedIn: Boolean
        get() = getBooleanPreference(PREFS_NAME_SESSION, PREFS_KEY_LOGGED_IN, false)
        set(value) {
            saveBooleanPreference(PREFS_NAME_SESSION, PREFS_KEY_LOGGED_IN, value)
        }

    override var isLoggedInOnline: Boolean
        get() = getBooleanPreference(PREFS_NAME_SESSION, PREFS_KEY_IS_USER_ONLINE, false)
        set(value) {
            saveBooleanPreference(PREFS_NAME_SESSION, PREFS_KEY_IS_USER_ONLINE, value)
        }


    override var agentId: String?
        get() = getStringPreference(PREFS_NAME_SESSION, PREFS_KEY_AGENT_ID)
        set(value) {
            saveStringPreference(PREFS_NAME_SESSION, PREFS_KEY_AGENT_ID, value)
        }

    /**
     * The backing field starts empty, so until something is assigned, reads build the name from
     * the stored first and last names. An unset part appears as the text null through Kotlin
     * string concatenation, e.g. firstName "Ana" with no lastName gives "Ana null".
     */
    override var agentName: String = ""
        get() = if (field.isNotEmpty()) field else firstName +" "+ lastName


    /**
     * Holds the UTC-formatted text written by setLastConfigModifiedDate, or an empty string when
     * that was given null.
     */
    override val lastConfigModifiedDate: String?
        get() = getStringPreference(PREFS_NAME_SESSION, PREFS_KEY_IS_LASTMODIFIED_CONFIG_BUNDLE)


    override var tenantKey: String?
        get() = getStringPreference(PREFS_NAME_SESSION, PREFS_KEY_TENANT_KEY)
        set(value) {
            saveStringPreference(PREFS_NAME_SESSION, PREFS_KEY_TENANT_KEY, value)
        }

    override var baseUrl: String?
        get() = getStringPreference(PREFS_NAME_SESSION, PREFS_KEY_APIURL)
        set(value) {
            saveStringPreference(PREFS_NAME_SESSION, PREFS_KEY_APIURL, value)
        }

    override var tenantId: String?
        get() = getStringPreference(PREFS_NAME_SESSION, PREFS_KEY_TENANT_ID)
        set(value) {
            saveStringPreference(PREFS_NAME_SESSION, PREFS_KEY_TENANT_ID, value)
        }

    override var lastUserName: String?
        get() = getStringPreference(PREFS_NAME_SESSION, PREFS_KEY_LAST_USERNAME)
        set(value) {
            saveStringPreference(PREFS_NAME_SESSION, PREFS_KEY_LAST_USERNAME, value)
        }

    override var lastPassword: String?
        get() {
            var encrypted: String? = getStringPreference(PREFS_NAME_SESSION, PREFS_KEY_LAST_PASSWORD, EMPTY_STRING)

            // This check runs before the flag test, so with an empty baseUrl even a password
            // stored as given comes back as null.
            if (TextUtils.isEmpty(baseUrl))
                return null

            return if (TextUtils.isEmpty(encrypted)) {
                null
            } else if ((appCompatFlags and AppCompatFlags.EncryptAuthentication.flag) != 0) {
                encrypted
            } else {
                // Otherwise the value was encrypted with baseUrl as seed. Decryption uses the
                // current baseUrl, so it must be the one in effect when the password was saved.
                // Any exception is logged and yields null.
                val c = DESCryptor()
                try {
                    c.decrypt(baseUrl!!, encrypted)
                } catch (e: Exception) {
                    Logger.e(TAG, "Error decrypting password", e)
                    null
                }

            }
        }
        set(value) {
            // Flag set: the value is saved unchanged. Flag clear: it is encrypted only when
            // baseUrl is non-null; with a null baseUrl nothing is written and any earlier stored
            // password stays. A null value throws through the not-null assertions in either branch
            // that writes.
            if ((appCompatFlags and AppCompatFlags.EncryptAuthentication.flag) != 0) {
                saveStringPreference(PREFS_NAME_SESSION, PREFS_KEY_LAST_PASSWORD, value!!)
            } else if (baseUrl != null) {
                setLastPasswordWithSeed(value!!, baseUrl!!)
            }
        }

    override var deviceUniqueIdentifier: String?
        get() = getStringPreference(PREFS_NAME_SESSION, PREFS_KEY_DEVICE_UNIQUE_IDENTIFIER)
        set(value) {
            saveStringPreference(PREFS_NAME_SESSION, PREFS_KEY_DEVICE_UNIQUE_IDENTIFIER, value)
        }

    override var userKey: String?
        get() = getStringPreference(PREFS_NAME_SESSION, PREFS_KEY_USER_KEY)
        set(value) {
            saveStringPreference(PREFS_NAME_SESSION, PREFS_KEY_USER_KEY, value)
        }


    override var keyOtp: String?
        get() = getStringPreference(PREFS_NAME_SESSION, PREFS_KEY_OTP)
        set(value) {
            saveStringPreference(PREFS_NAME_SESSION, PREFS_KEY_OTP, value)
        }

    override var deviceId: String?
        get() = getStringPreference(PREFS_NAME_SESSION, PREFS_KEY_DEVICE_ID)
        set(value) {
            saveStringPreference(PREFS_NAME_SESSION, PREFS_KEY_DEVICE_ID, value)
        }

    override var otpRequestId: String?
        get() = getStringPreference(PREFS_NAME_SESSION, PREFS_KEY_OTP_REQUEST_ID)
        set(value) {
            saveStringPreference(PREFS_NAME_SESSION, PREFS_KEY_OTP_REQUEST_ID, value)
        }

    override var firstName: String?
        get() = getStringPreference(PREFS_NAME_SESSION, PREFS_KEY_AGENT_FIRSTNAME)
        set(value) {
            saveStringPreference(PREFS_NAME_SESSION, PREFS_KEY_AGENT_FIRSTNAME, value)
        }

    override var lastName: String?
        get() = getStringPreference(PREFS_NAME_SESSION, PREFS_KEY_AGENT_LASTNAME)
        set(value) {
            saveStringPreference(PREFS_NAME_SESSION, PREFS_KEY_AGENT_LASTNAME, value)
        }


    override var fcmRegistrationId: String?
        get() = getStringPreference(PREFS_NAME_SESSION, PREFS_KEY_FCM_TOKEN_ID)
        set(value) {
            saveStringPreference(PREFS_NAME_SESSION, PREFS_KEY_FCM_TOKEN_ID, value)
        }


    override var isFcmRegistionSentToWeb: Boolean
        get() = getBooleanPreference(PREFS_NAME_SESSION, PREFS_KEY_FCM_TOKEN_REGISTERED, false)
        set(value) {
            saveBooleanPreference(PREFS_NAME_SESSION, PREFS_KEY_FCM_TOKEN_REGISTERED, value)
        }


    /**Current location */
    private var currentLocation: Location? = null

    // Make sure only the most recent update is kept.
    // If the current location is set to null or different location is coming, the date doesn't matter. Unless both current location and location is not null.
    override fun setCurrentLocation(location: Location?) {
        // Only logged; execution falls through and the assignment at the end clears the location.
        if (this.currentLocation != null && location == null) {
            Logger.i(TAG, "Location has been reset")
        }

        if (this.currentLocation != null && location != null) {
            // Make sure only the most recent update is kept.
            if (location.time < this.currentLocation!!.time) {
                Logger.d(TAG, "Current location not updated. Update is older than the current one.")
                return
            }
        }

        this.currentLocation = location
    }


    override fun getCurrentLocation(locationMaxAgeInMillis: Long?): Location? {
        // Without a maximum age, no staleness check is made and whatever is held is returned,
        // including null.
        if (locationMaxAgeInMillis == null) {
            return currentLocation
        }

        val now = System.currentTimeMillis()

        //Calculate if current location is older than max age.
        val currentLocationAge = if (currentLocation != null) now - currentLocation!!.time else 0L

        // Example: now is 10000, the fix time is 4000 and the max age is 5000. The age is 6000 >
        // 5000, so null is returned. A fix timed at or after now has age ≤ 0 and is always
        // returned.
        return if (currentLocationAge > 0 && currentLocationAge > locationMaxAgeInMillis) {
            Logger.i(TAG, "Current location is available but already stale. It was " + currentLocationAge.sinceFormatted() + " since it was created.")

            null
        } else {
            currentLocation
        }
    }

    override var serviceGroupId: String?
        get() = getStringPreference(PREFS_NAME_SESSION, SERVICE_GROUP_ID)
        set(value) {
            saveStringPreference(PREFS_NAME_SESSION, SERVICE_GROUP_ID, value)
        }

    override var taskScreenId: String?
        get() = getStringPreference(PREFS_NAME_SESSION, TASK_SCREEN_ID)
        set(value) {
            saveStringPreference(PREFS_NAME_SESSION, TASK_SCREEN_ID, value)
        }


    override var urlSuccess: String?
        get() = getStringPreference(PREFS_NAME_SESSION, PREFS_KEY_IS_SUCCESS_URL)
        set(value) {
            saveStringPreference(PREFS_NAME_SESSION, PREFS_KEY_IS_SUCCESS_URL, value)
        }

    /**
     * Reads come only from whether urlSuccess is empty. Assigning updates the in-memory backing
     * field, which the getter does not consult.
     */
    override var isFreshInstall: Boolean = false
        get() = TextUtils.isEmpty(urlSuccess)
        set(value) {
            field = value
        }



    override var isMessagingEnabled: Boolean
        get() = getBooleanPreference(PREFS_NAME_SESSION, PREFS_KEY_IS_MESSAGING_ENABLED, false)
        set(value) {
            saveBooleanPreference(PREFS_NAME_SESSION, PREFS_KEY_IS_MESSAGING_ENABLED, value)
        }

    override var isWebViewEnabled: Boolean
        get() = getBooleanPreference(PREFS_NAME_SESSION, PREFS_KEY_IS_WEB_VIEW_ENABLED, false)
        set(value) {
            saveBooleanPreference(PREFS_NAME_SESSION, PREFS_KEY_IS_WEB_VIEW_ENABLED, value)
        }

    override var userMapEnabled: Boolean
        get() = getBooleanPreference(PREFS_NAME_SESSION, PREFS_KEY_USER_MAP_ENABLED, false)
        set(value) {
            saveBooleanPreference(PREFS_NAME_SESSION, PREFS_KEY_USER_MAP_ENABLED, value)
        }

    override var isDismissedInternetConnectionMessage: Boolean
        get() = getBooleanPreference(PREFS_NAME_SESSION, PREFS_KEY_NO_INTERNET_CONNECTION_DIMISSED, false)
        set(value) {
            saveBooleanPreference(PREFS_NAME_SESSION, PREFS_KEY_NO_INTERNET_CONNECTION_DIMISSED, value)
        }

    override var isWebVersionChecked: Boolean
        get() = getBooleanPreference(PREFS_NAME_SESSION, PREFS_APP_VERSION_UPDATE_COMPATIBLE, false)
        set(value) {
            saveBooleanPreference(PREFS_NAME_SESSION, PREFS_APP_VERSION_UPDATE_COMPATIBLE, value)
        }

    /**
     * A bitmask tested with and. The default 0 has no bits set, so lastPassword uses the
     * DESCryptor path unless EncryptAuthentication is stored here.
     */
    override var appCompatFlags: Int
        get() = getIntPreference(PREFS_NAME_SESSION, PREFS_APP_COMPAT_FLAG, 0)
        set(value) {
            saveIntPreference(PREFS_NAME_SESSION, PREFS_APP_COMPAT_FLAG, value)
        }

    override var isConfigUpdated: Boolean
        get() = getBooleanPreference(PREFS_NAME_SESSION, PREFS_KEY_CONFIG_UPDATED, false)
        set(value) {
            saveBooleanPreference(PREFS_NAME_SESSION, PREFS_KEY_CONFIG_UPDATED, value)
        }

    override fun setLastConfigModifiedDate(lastConfigModifiedDate: Date?): SessionValuesDataSource {
        // A null date is stored as an empty string, which lastConfigModifiedDate then returns as
        // is.
        saveStringPreference(PREFS_NAME_SESSION, PREFS_KEY_IS_LASTMODIFIED_CONFIG_BUNDLE, if (lastConfigModifiedDate != null) DateTimeUtil.convertDateToStringUTCFormat(lastConfigModifiedDate) else "")
        return this
    }


    /**
     * Encrypts password using the seed before saving it.
     *
     * @param lastPassword A plain text password.
     * @param seed         A seed used for password encryption.
     * @return this (fluent api)
     */
    private fun setLastPasswordWithSeed(lastPassword: String, seed: String): SessionValuesDataSource {
        // Any exception from encrypting or saving is logged and swallowed, so the previously
        // stored password remains.
        try {
            val c = DESCryptor()

            val encryptedPassword = c.encrypt(seed, lastPassword)

            saveStringPreference(PREFS_NAME_SESSION, PREFS_KEY_LAST_PASSWORD, encryptedPassword!!)
        } catch (e: Exception) {
            Logger.e(TAG, "Error encrypting password", e)
        }

        // Returns this for chaining even when encryption failed.
        return this
    }

    override fun resetDismissedInternetConnectionMessage() {
        // Goes through the property setter, so false is persisted rather than only changed in
        // memory.
        isDismissedInternetConnectionMessage = false
    }
}

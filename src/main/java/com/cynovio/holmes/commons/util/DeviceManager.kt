package com.cynovio.holmes.commons.util

import android.annotation.SuppressLint
import android.content.Context
import android.content.pm.PackageManager
import android.location.LocationManager
import android.net.ConnectivityManager
import android.os.Build
import android.provider.Settings
import android.telephony.PhoneNumberUtils
import com.cynovio.holmes.commons.extensions.string.toHex
import java.security.SecureRandom
import java.util.Locale
import java.util.UUID

/**
 * Facts about the device the app runs on: app version, identity, connectivity, location
 * providers and installed helper apps.
 */
object DeviceManager {

    private const val PREFERRED_BARCODE_SCANNER_PACKAGE = "com.google.zxing.client.android"
    private const val PREFS_NAME_DEVICE = "DeviceManager"
    private const val PREFS_KEY_INSTALLATION_ID = "installationId"
    private const val PREFS_KEY_DB_PASSWORD = "dbPassword"

    /**
     * A number typed without a country code ("0917...", "917...") gets the calling code of the
     * device's country, e.g. "+63917..."; a number that already has one (leading "+") or that
     * cannot be read as a phone number is returned as typed.
     */
    fun formatMobileCountryCodeIfNeeded(mobileNumber: String): String {
        val number = mobileNumber.trim()
        if (number.startsWith("+")) {
            return number
        }
        val formatted = PhoneNumberUtils.formatNumberToE164(number, Locale.getDefault().country)
        return formatted ?: number
    }

    fun getAppVersion(context: Context): String {
        return try {
            context.packageManager.getPackageInfo(context.packageName, 0).versionName ?: ""
        } catch (e: PackageManager.NameNotFoundException) {
            ""
        }
    }

    @Suppress("DEPRECATION")
    fun getVersionCode(context: Context): Long {
        return try {
            val packageInfo = context.packageManager.getPackageInfo(context.packageName, 0)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) packageInfo.longVersionCode
            else packageInfo.versionCode.toLong()
        } catch (e: PackageManager.NameNotFoundException) {
            0L
        }
    }

    /**
     * The device's ANDROID_ID; where the device gives none, an id made once for this
     * installation and kept in the app's preferences.
     */
    @SuppressLint("HardwareIds")
    fun getIdentifier(context: Context): String {
        val androidId = Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)
        if (!androidId.isNullOrEmpty()) {
            return androidId
        }
        val preferences = context.getSharedPreferences(PREFS_NAME_DEVICE, Context.MODE_PRIVATE)
        var installationId = preferences.getString(PREFS_KEY_INSTALLATION_ID, null)
        if (installationId == null) {
            installationId = UUID.randomUUID().toString()
            preferences.edit().putString(PREFS_KEY_INSTALLATION_ID, installationId).commit()
        }
        return installationId
    }

    /**
     * The key for the local encrypted databases: 32 random bytes (hex), made once for this
     * installation and kept in the app's private preferences, so it is the same on every start and
     * can't be worked out from the device's identifier.
     */
    @Synchronized
    fun getEncryptedDbPassword(context: Context): String {
        val preferences = context.getSharedPreferences(PREFS_NAME_DEVICE, Context.MODE_PRIVATE)
        var password = preferences.getString(PREFS_KEY_DB_PASSWORD, null)
        if (password == null) {
            password = ByteArray(32).also { SecureRandom().nextBytes(it) }.toHex()
            preferences.edit().putString(PREFS_KEY_DB_PASSWORD, password).commit()
        }
        return password
    }

    @Suppress("DEPRECATION")
    fun isNetworkAvailable(context: Context): Boolean {
        val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager?
        val networkInfo = connectivityManager?.activeNetworkInfo
        return networkInfo != null && networkInfo.isConnected
    }

    @Suppress("DEPRECATION")
    fun isConnectedToWifi(context: Context): Boolean {
        val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager?
        val networkInfo = connectivityManager?.activeNetworkInfo
        return networkInfo != null && networkInfo.isConnected && networkInfo.type == ConnectivityManager.TYPE_WIFI
    }

    fun isGpsLocationProviderEnabled(context: Context): Boolean {
        val locationManager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager?
        return locationManager != null && locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
    }

    /**
     * True when GPS or the network location provider is on.
     */
    fun hasLocationProviderEnabled(context: Context): Boolean {
        val locationManager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager?
                ?: return false
        return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
                || locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)
    }

    /**
     * True when the ZXing barcode scanner, which the scan intents name, is installed.
     */
    fun isPreferredBarCodeScannerInstalled(context: Context): Boolean {
        return try {
            context.packageManager.getPackageInfo(PREFERRED_BARCODE_SCANNER_PACKAGE, 0)
            true
        } catch (e: PackageManager.NameNotFoundException) {
            false
        }
    }
}

package com.cynovio.holmes.presentation

import android.content.Context
import android.os.Build
import android.provider.Settings
import com.cynovio.holmes.commons.util.DeviceManager
import java.io.File

/**
 * Answers the device-state checks that can restrict access: GPS on, clock set from the network,
 * rooted device.
 */
class DeviceEventDelegate(private val context: Context) {

    /**
     * True when the GPS location provider is on.
     */
    val gps: Boolean
        get() = DeviceManager.isGpsLocationProviderEnabled(context)

    /**
     * True when the build is signed with test keys or an "su" binary is present in one of the
     * usual places.
     */
    val isDeviceRooted: Boolean
        get() {
            val tags = Build.TAGS
            if (tags != null && tags.contains(TEST_KEYS)) {
                return true
            }
            return SU_PATHS.any { File(it).exists() }
        }

    /**
     * True when the device takes its date and time from the network.
     */
    fun isNetworkTimeEnabled(): Boolean {
        return Settings.Global.getInt(context.contentResolver, Settings.Global.AUTO_TIME, 0) == 1
    }

    companion object {
        private const val TEST_KEYS = "test-keys"
        private val SU_PATHS = arrayOf(
                "/system/app/Superuser.apk",
                "/sbin/su",
                "/system/bin/su",
                "/system/xbin/su",
                "/data/local/xbin/su",
                "/data/local/bin/su",
                "/system/sd/xbin/su",
                "/system/bin/failsafe/su",
                "/data/local/su",
                "/su/bin/su")
    }
}

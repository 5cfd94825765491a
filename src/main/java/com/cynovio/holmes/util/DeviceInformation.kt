/*
 * Assembles a plain-text report for an email body. It covers app name and version, the current
 * session's user details, remote config fetch state, device model and OS version, and the current
 * time. Each value is appended on its own line under a label, with blank lines separating the
 * groups.
 */
package com.cynovio.holmes.util

import android.content.Context
import android.os.Build
import android.text.TextUtils

import com.cynovio.holmes.commons.util.DeviceManager
import com.cynovio.holmes.data.source.RemoteConfigDataSource
import com.cynovio.holmes.data.source.SessionValuesDataSource

import java.util.Calendar
import java.util.Date
import java.util.Locale

/**
 * Device information text for an email body
 */
class DeviceInformation(private val sessionValues: SessionValuesDataSource,
                        private val remoteConfigData: RemoteConfigDataSource,
                        private val appName: String) {

    fun getDeviceInformation(context: Context): String {
        val emailBody = StringBuilder()

        emailBody.append("\nApp Name: $appName")
        emailBody.append("\nApp Version: ${DeviceManager.getAppVersion(context)} " +
                "(${DeviceManager.getVersionCode(context)})")

        emailBody.append("\n\nAgent Name: ${sessionValues.agentName}")
        emailBody.append("\nWeb Username: ${sessionValues.lastUserName}")
        emailBody.append("\nAuthPh Mobile Number/Email: ${sessionValues.userKey}")
        emailBody.append("\nWeb URL: ${sessionValues.baseUrl}")
        val tenantKey = sessionValues.tenantKey
        if (!TextUtils.isEmpty(tenantKey)) {
            // Only the last 12 characters are shown: a 20-character key prints characters 8
            // through 19. The empty check skips the line when there is no key.
            emailBody.append("\nTenant Key (Last 12 Digits): ${tenantKey!!.substring(tenantKey.length - 12)}")
        }

        emailBody.append("\n\nRemote Config ID: ${remoteConfigData.getConfigId()}")
        emailBody.append("\nRemote Last Fetch Status: ${remoteConfigData.getLastFetchStatus()}")
        // The fetch time is treated as epoch milliseconds when wrapped in a Date.
        emailBody.append("\nRemote Last Fetch Time: ${DateTimeUtil.toWebDateFormat(
                Date(remoteConfigData.getLastFetchTime()))}")

        emailBody.append("\n\nDevice Model: ${Build.MODEL}")
        emailBody.append("\nAndroid Version: ${Build.VERSION.RELEASE} (${Build.VERSION.SDK_INT})")

        // The time is read when the report is built, so it records when the email text was
        // produced.
        val calendar = Calendar.getInstance(Locale.getDefault())
        emailBody.append("\n\nCurrent Time: ${DateTimeUtil.toWebUiDateTimeFormat(calendar.time)}")

        return emailBody.toString()
    }
}

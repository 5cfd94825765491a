/*
 * Downloads the mobile config bundle and reports the outcome to the attached download task. run
 * sends the last config modified date from settings to the web service and passes this object as
 * the callback, so onSuccess or onFailure then drives the task's state. A null bundle on success,
 * or any failure, clears the session's config-updated flag. Every call on apiDownloadTask is
 * null-safe, so nothing is reported unless it is set before run.
 */
package com.cynovio.holmes.data.source.task

import com.cynovio.holmes.commons.async.TaskDownloadRunnable
import com.cynovio.holmes.commons.async.TaskDownloadRunnableMethods
import com.cynovio.holmes.commons.data.source.LoadDataCallback
import com.cynovio.holmes.commons.data.source.remote.NetworkException
import com.cynovio.holmes.commons.logs.Logger
import com.cynovio.holmes.data.source.SessionValuesDataSource
import com.cynovio.holmes.data.source.SettingsDataSource
import com.cynovio.holmes.data.source.remote.web.WebService
import com.cynovio.holmes.model.ConfigBundle

class ConfigBundleDownloadRunnable(private val settingsDataSource: SettingsDataSource, private val sessionValuesDataSource: SessionValuesDataSource, private val webService: WebService) : TaskDownloadRunnable<ConfigBundle?>, LoadDataCallback<ConfigBundle?> {
    override var apiDownloadTask: TaskDownloadRunnableMethods<ConfigBundle?>? = null
    private val TAG = ConfigBundleDownloadRunnable::class.java.simpleName

    override fun run() {
        // The date comes from the value ConfigBundleSaveDbRunnable records after it saves a
        // bundle; "mobile" is passed as a fixed argument.
        webService.downloadConfigBundle("mobile", settingsDataSource.lastConfigModifiedDate, this)
    }

    override fun onSuccess(data: ConfigBundle?) {
        apiDownloadTask?.setHasMoreDataToDownload(false)
        // The result is stored before COMPLETED is signalled, and a null bundle still completes
        // rather than fails.
        apiDownloadTask?.result = data
        if (data == null) {
            sessionValuesDataSource.isConfigUpdated = false
        }
        apiDownloadTask?.handleDownloadState(TaskDownloadRunnable.DOWNLOAD_STATE_COMPLETED)
    }

    /**
     * Error encountered while downloading config bundle.
     *
     * @param e API download error exception.
     */
    override fun onFailure(e: Exception) {
        sessionValuesDataSource.isConfigUpdated = false
        // Every failure reports DOWNLOAD_STATE_FAILED. For a NetworkException, a 404 is logged at
        // info level as "no updates"; every other code is logged as an error.
        if (e is NetworkException) {
            if (e.httpResponseCode == 404) {
                Logger.i(TAG, "No updates on config bundle")
            } else {
                Logger.e(TAG, "Error downloading config bundle.", e)
            }
        }
        apiDownloadTask?.handleDownloadState(TaskDownloadRunnable.DOWNLOAD_STATE_FAILED)
    }
}

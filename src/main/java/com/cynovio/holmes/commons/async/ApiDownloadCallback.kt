package com.cynovio.holmes.commons.async

/**
 * Told on the main thread when a whole batch of download tasks has finished.
 */
interface ApiDownloadCallback {

    fun onDownloadSuccess()

    fun onDownloadFailed(e: Exception?)
}

package com.cynovio.holmes.commons.async

/**
 * The download half of an [ApiDownloadTask]: runs on the download pool and reports its state and
 * result through apiDownloadTask.
 */
interface TaskDownloadRunnable<T> : Runnable {

    var apiDownloadTask: TaskDownloadRunnableMethods<T>?

    companion object {
        const val DOWNLOAD_STATE_FAILED = -1
        const val DOWNLOAD_STATE_STARTED = 0
        const val DOWNLOAD_STATE_COMPLETED = 1
    }
}

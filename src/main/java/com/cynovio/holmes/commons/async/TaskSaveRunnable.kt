package com.cynovio.holmes.commons.async

/**
 * The save half of an [ApiDownloadTask]: runs on the database pool once the download completed
 * and reports its state through apiDownloadTask.
 */
interface TaskSaveRunnable<T> : Runnable {

    var apiDownloadTask: TaskSavedRunnableMethods<T>?

    companion object {
        const val SAVE_STATE_FAILED = -1
        const val SAVE_STATE_STARTED = 0
        const val SAVE_STATE_COMPLETED = 1
    }
}

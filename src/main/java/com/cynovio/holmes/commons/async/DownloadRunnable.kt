/*
 * Base class for the download half of a task. run registers its thread, drops to background
 * priority, lets subclasses prepare, and then stores executeRequest's value as the task's result.
 * Any exception is logged with apiUrl and reported as a failed download instead of propagating.
 */
package com.cynovio.holmes.commons.async

import com.cynovio.holmes.commons.logs.Logger

abstract class DownloadRunnable<T> : TaskDownloadRunnable<T> {
    override var apiDownloadTask: TaskDownloadRunnableMethods<T>? = null

    override fun run() {
        // apiDownloadTask must be set before run, as ApiDownloadTask's init does, or the !!
        // throws.
        apiDownloadTask!!.setDownloadThread(Thread.currentThread())

        // Moves the current Thread into the background
        android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND)

        preRequestSetup()

        try {

            // The result is stored before completion is reported, so it is already set when the
            // completed state goes out.
            apiDownloadTask!!.result = executeRequest()


        } catch (e: Exception) {
            Logger.w(TAG, "Error encountered during download for " + apiUrl + ". With the following error : " + e)
            apiDownloadTask!!.handleDownloadState(TaskDownloadRunnable.DOWNLOAD_STATE_FAILED)
            return
        }

        apiDownloadTask!!.handleDownloadState(TaskDownloadRunnable.DOWNLOAD_STATE_COMPLETED)
        Logger.i(TAG, "Finished download for $apiUrl")
    }

    protected open fun preRequestSetup() {}

    @Throws(Exception::class)
    protected abstract fun executeRequest(): T

    protected abstract val apiUrl: String

    companion object {
        private val TAG = "DownloadRunnable"
    }
}

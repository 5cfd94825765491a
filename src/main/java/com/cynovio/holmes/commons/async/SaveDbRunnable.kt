/*
 * Base class for the save half of a task. run registers its thread, drops to background priority
 * and passes the task's result to doSave. It reports failure on any exception and completion
 * otherwise.
 */
package com.cynovio.holmes.commons.async

import com.cynovio.holmes.commons.logs.Logger

abstract class SaveDbRunnable<T> : TaskSaveRunnable<T> {

    override var apiDownloadTask: TaskSavedRunnableMethods<T>? = null

    private val TAG = SaveDbRunnable::class.java.simpleName

    override fun run() {
        // Unlike the download runnable, a missing task is tolerated here: nothing is saved and no
        // state is reported.
        if (apiDownloadTask != null) apiDownloadTask!!.setSaveDbThread(Thread.currentThread())

        android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND)

        try {
            // Nothing to save when the download produced no result
            if (apiDownloadTask?.result != null) {
                doSave(apiDownloadTask!!.result ?: throw NullPointerException())
                Logger.d(TAG, "doSave() completed.")
            }
        } catch (e: Exception) {
            Logger.e(TAG, "Save encountered error $e", e)
            if (apiDownloadTask != null) apiDownloadTask!!.handleSaveDbState(TaskSaveRunnable.SAVE_STATE_FAILED)
            return
        }
        // A null result still reports SAVE_STATE_COMPLETED, because the skipped save counts as
        // success.
        if (apiDownloadTask != null) apiDownloadTask!!.handleSaveDbState(TaskSaveRunnable.SAVE_STATE_COMPLETED)
    }

    @Throws(Exception::class)
    abstract fun doSave(results: T?)

}

/*
 * Pairs one download runnable with one save runnable around a shared result. The download runnable
 * stores its output in result and the save runnable reads it. Each runnable reports its own state
 * codes back here. Those codes are translated into manager states and forwarded to the single
 * manager kept in the companion. That manager also serves as the lock that guards currentThread.
 */
package com.cynovio.holmes.commons.async

class ApiDownloadTask<T>(downloadRunnable: TaskDownloadRunnable<T>, saveDbRunnable: TaskSaveRunnable<T>) : TaskDownloadRunnableMethods<T>, TaskSavedRunnableMethods<T> {

    override var result: T? = null
    /**
     * In the ThreadPool architecture : currentThread is the thread the task is running on
     */
    private var currentThread: Thread? = null
    val saveDbRunnable: Runnable
    val downloadRunnable: Runnable
    private var hasMoreDataToDownload: Boolean = false
    var isRequired: Boolean = false

    init {

        // Every construction overwrites the companion field, so all tasks share whichever manager
        // instance was read last.
        apiDownloadManager = ApiDownloadManager.instance

        this.downloadRunnable = downloadRunnable as Runnable
        this.saveDbRunnable = saveDbRunnable as Runnable

        // These back-references let each runnable write the result and report its states to this
        // task while it runs.
        downloadRunnable.apiDownloadTask = this
        saveDbRunnable.apiDownloadTask = this
    }

    fun recycle() {
        // After clearing, the save runnable finds no result and skips doSave.
        if (result != null) result = null
    }

    protected fun handleState(state: Int) {
        apiDownloadManager!!.handleState(this, state)
    }

    // State at the beginning of the download
    override fun setDownloadThread(currentThread: Thread) {
        setCurrentThread(currentThread)
    } // end of setDownloadThread()

    // Maps the download runnable's state to the manager's state
    override fun handleDownloadState(state: Int) {
        val outState: Int
        // For example, DOWNLOAD_STATE_FAILED becomes DOWNLOAD_FAILED, while any code other than
        // completed or failed is reported as DOWNLOAD_STARTED.
        when (state) {
            TaskDownloadRunnable.DOWNLOAD_STATE_COMPLETED -> outState = ApiDownloadManager.DOWNLOAD_COMPLETE
            TaskDownloadRunnable.DOWNLOAD_STATE_FAILED -> outState = ApiDownloadManager.DOWNLOAD_FAILED
            else -> outState = ApiDownloadManager.DOWNLOAD_STARTED
        }
        handleState(outState)
    }

    override fun setHasMoreDataToDownload(hasMoreDataToDownload: Boolean) {
        this.hasMoreDataToDownload = hasMoreDataToDownload
    }

    override fun hasMoreDataToDownload(): Boolean {
        return hasMoreDataToDownload
    }

    override fun setSaveDbThread(currentThread: Thread) {
        setCurrentThread(currentThread)
    }

    // Maps the save runnable's state to the manager's state
    override fun handleSaveDbState(state: Int) {
        val outState: Int

        when (state) {

            // A finished save ends the whole task, so SAVE_STATE_COMPLETED maps to TASK_COMPLETE
            // rather than to a save-specific code.
            TaskSaveRunnable.SAVE_STATE_COMPLETED -> outState = ApiDownloadManager.TASK_COMPLETE

            TaskSaveRunnable.SAVE_STATE_FAILED -> outState = ApiDownloadManager.SAVE_FAILED

            else -> outState = ApiDownloadManager.SAVE_DB_STARTED
        }
        handleState(outState)
    }

    fun getCurrentThread(): Thread? {
        // Synchronizing on the shared manager serializes access to currentThread with any other
        // code that locks that manager. Both phases overwrite the value, so it names the thread of
        // whichever phase registered last.
        synchronized(apiDownloadManager!!) {
            return currentThread
        }
    }

    fun setCurrentThread(thread: Thread) {
        synchronized(apiDownloadManager!!) {
            currentThread = thread
        }
    }

    fun setApiDownloadManager(apiDownloadManager: ApiDownloadManager) {
        // This replaces the manager for every task, because the field lives in the companion.
        Companion.apiDownloadManager = apiDownloadManager
    }

    companion object {

        private var apiDownloadManager: ApiDownloadManager? = null


    }
}

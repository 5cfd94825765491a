package com.cynovio.holmes.commons.async

/**
 * What a [TaskDownloadRunnable] may call on the task it belongs to.
 */
interface TaskDownloadRunnableMethods<T> {

    var result: T?

    fun setDownloadThread(currentThread: Thread)

    fun handleDownloadState(state: Int)

    fun setHasMoreDataToDownload(hasMoreDataToDownload: Boolean)

    fun hasMoreDataToDownload(): Boolean
}

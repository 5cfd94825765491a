package com.cynovio.holmes.commons.async

/**
 * A batch of download tasks: add the tasks, set the callback, then start.
 */
interface AsyncTask {

    fun add(task: ApiDownloadTask<*>): AsyncTask

    fun callback(callback: ApiDownloadCallback): AsyncTask

    fun start()
}

/*
 * Downloads start from a URL and a file name; query returns a system download Cursor, and
 * isDownloadSuccessful reads one such Cursor.
 */
package com.cynovio.holmes.presentation

import android.database.Cursor

/**
 * Downloads task attachments through the system download service.
 */
interface DownloadManager {

    fun download(url: String, fileName: String)

    fun downloadVideo(url: String, fileName: String)

    fun query(query: android.app.DownloadManager.Query): Cursor

    fun isDownloadSuccessful(c: Cursor): Boolean

    fun isFileCurrentlyDownloaded(uriPath: String): Boolean
}

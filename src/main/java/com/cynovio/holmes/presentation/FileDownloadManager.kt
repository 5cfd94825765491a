/*
 * Hands attachment downloads to the Android system download service and sends the session cookies
 * for the configured base URL with each request. Both download methods build the same request: the
 * file is saved with a temp_ prefix in a public external folder. They differ only in whether they
 * mark the latest attachment as a video in the task detail session. The other methods query the
 * service's download table, either with a caller-supplied query or to check whether a URI is still
 * downloading.
 */
package com.cynovio.holmes.presentation

import android.content.Context
import android.database.Cursor
import android.net.Uri

import com.cynovio.holmes.api.request.PersistentCookieJar
import com.cynovio.holmes.data.source.SessionValuesDataSource
import com.cynovio.holmes.data.source.TaskDetailSessionDataSource
import com.cynovio.holmes.util.NetworkUtil

class FileDownloadManager(private val sessionValuesDataSource: SessionValuesDataSource,
                          private val taskDetailSessionDataSource: TaskDetailSessionDataSource) : DownloadManager {
    /**
     * This is resolved from the application context when the manager is built, so the
     * application's onCreate must already have run.
     */
    private val downloadManager =
            LocationAwareApplication.contextApp.getSystemService(Context.DOWNLOAD_SERVICE) as android.app.DownloadManager

    override fun downloadVideo(url: String, fileName: String) {
        val request = android.app.DownloadManager.Request(Uri.parse(url));
        request.setAllowedNetworkTypes(android.app.DownloadManager.Request.NETWORK_WIFI or android.app.DownloadManager.Request.NETWORK_MOBILE);
        request.setTitle(fileName)
        request.setDestinationInExternalPublicDir("cormant/attachments", "temp_$fileName");
        request.setDescription("Downloading task attachment")
        val cookieJar = PersistentCookieJar.instance
        // Cookies stored for the parsed base URL are joined into one header value; if the base URL
        // does not parse, cookie stays null.
        val cookie: String? = NetworkUtil.getUrl(sessionValuesDataSource.baseUrl)?.let { NetworkUtil.getCookiesToString(cookieJar.getCookies(it)) }
        request.addRequestHeader("Cookie", cookie)
        request.setMimeType("application/octet-stream")
        request.setVisibleInDownloadsUi(true);
        request.setNotificationVisibility(android.app.DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);

        // Only the most recent request is recorded, because each call overwrites the flag; a video
        // download followed by another file leaves it false.
        taskDetailSessionDataSource.isLastDownloadedAttachmentVideo = true
        downloadManager.enqueue(request);
    }

    override fun download(url: String, fileName: String) {
        val request = android.app.DownloadManager.Request(Uri.parse(url));
        request.setAllowedNetworkTypes(android.app.DownloadManager.Request.NETWORK_WIFI or android.app.DownloadManager.Request.NETWORK_MOBILE);
        request.setTitle(fileName)
        request.setDestinationInExternalPublicDir("cormant/attachments", "temp_$fileName");
        request.setDescription("Downloading task attachment")
        val cookieJar = PersistentCookieJar.instance
        val cookie: String? = NetworkUtil.getUrl(sessionValuesDataSource.baseUrl)?.let { NetworkUtil.getCookiesToString(cookieJar.getCookies(it)) }
        request.addRequestHeader("Cookie", cookie)
        request.setMimeType("application/octet-stream")
        request.setVisibleInDownloadsUi(true);
        request.setNotificationVisibility(android.app.DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);

        // The flag is set before enqueue, so it already matches this request when the download is
        // handed to the service.
        taskDetailSessionDataSource.isLastDownloadedAttachmentVideo = false
        downloadManager.enqueue(request);
    }


    /**
     * Returns the service's cursor unchanged; the caller owns it and must close it.
     */
    override fun query(query: android.app.DownloadManager.Query): Cursor {
        return downloadManager.query(query)
    }

    /**
     * Reads the status of the row the cursor currently points at, so the caller must first move
     * the cursor onto a row.
     */
    override fun isDownloadSuccessful(c: Cursor): Boolean {
        return android.app.DownloadManager.STATUS_SUCCESSFUL == c.getInt(c.getColumnIndex(android.app.DownloadManager.COLUMN_STATUS))
    }

    override fun isFileCurrentlyDownloaded(uriPath: String): Boolean {
        val query = android.app.DownloadManager.Query()
        query.setFilterByStatus(android.app.DownloadManager.STATUS_RUNNING)

        // Walks every running download and compares its requested URI to uriPath by exact string
        // match, closing the cursor on both exit paths.
        val c = downloadManager.query(query)
        while (c.moveToNext()) {
            val uri = c.getString(c.getColumnIndex(android.app.DownloadManager.COLUMN_URI))
            if (uriPath == uri) {
                c.close()
                return true
            }
        }
        c.close()
        return false
    }
}

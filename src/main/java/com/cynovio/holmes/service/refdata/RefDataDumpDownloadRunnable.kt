/*
 * Downloads the reference data database dump as raw bytes from the session base URL joined with
 * the endpoint.
 */
package com.cynovio.holmes.service.refdata

import com.cynovio.holmes.data.source.SessionValuesDataSource
import com.cynovio.holmes.service.async.OkHttpDownloadRunnable
import com.cynovio.holmes.util.NetworkUtil
import java.io.IOException
import okhttp3.Response

class RefDataDumpDownloadRunnable(
    private val sessionPreferences: SessionValuesDataSource,
    private val endPoint: String
) : OkHttpDownloadRunnable<ByteArray>() {

    override val apiUrl: String get() {
        return NetworkUtil.formatUrl(sessionPreferences.baseUrl!!, endPoint)
    }

    @Throws(IOException::class)
    override fun handleResponse(response: Response): ByteArray {
        // Only status codes up to 200 are accepted. For example, 204 or 404 throws an IOException,
        // while 200 returns the body.
        if (response.code() > 200) {
            //Response was not successful
            throw IOException("Error downloading DB dump from Web.")
        }

        return response.body()!!.bytes()
    }
}

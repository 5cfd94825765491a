/*
 * Fetches one batch of reference data rows newer than the highest version held by the service. It
 * also tells the owning task whether another batch should be requested. preRequestSetup sends
 * lastVersion and count parameters, and handleResponse parses the JSON array into T.
 */
package com.cynovio.holmes.service.refdata

import com.cynovio.holmes.commons.util.GsonUtil
import com.cynovio.holmes.data.source.SessionValuesDataSource
import com.cynovio.holmes.data.source.local.SessionLocalDataSource
import com.cynovio.holmes.service.async.OkHttpDownloadRunnable
import com.cynovio.holmes.util.NetworkUtil
import java.io.IOException
import okhttp3.Response

class RefDataDownloadRunnable<T>
internal constructor(
    private val refDataService: RefDataServiceContract<T>,
    private val refDataType: Class<Array<T>>,
    val endPoint: String,
    val batchSize: Long = 1000
) : OkHttpDownloadRunnable<List<T>>() {
    private val sessionPreferences: SessionValuesDataSource = SessionLocalDataSource.getInstance(null)
    private var maxSequence: Int = 0

    override val apiUrl: String get() {
        return NetworkUtil.formatUrl(sessionPreferences.baseUrl!!, endPoint)
    }

    private fun getMaxSequence(): Int {
        return refDataService.maxVersion
    }

    override fun preRequestSetup() {
        val requestParams = HashMap<String, String>()
        // The version is read from the service on every request rather than taken from a cached
        // field.
        requestParams["lastVersion"] = getMaxSequence().toString()
        requestParams["count"] = batchSize.toString()
        setHttpParams(requestParams)
    }

    @Throws(IOException::class)
    override fun handleResponse(response: Response): List<T>  {
       val json = response.body()!!.string()
        val result: List<T> = GsonUtil.listFromJson(json, refDataType)

        // a full batch means more data may be waiting on the server
        val hasMoreItems = batchSize == result.size.toLong()
        // With the default batchSize of 1000, a reply of 1000 rows sets the flag to true and 999
        // rows sets it to false. apiDownloadTask must already be set here, or the !! throws.
        this.apiDownloadTask!!.setHasMoreDataToDownload(hasMoreItems)

        return result
    }
}

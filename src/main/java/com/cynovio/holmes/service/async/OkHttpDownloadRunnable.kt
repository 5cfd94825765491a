/*
 * Base for background downloads that GET apiUrl through the shared OkHttp request handler and turn
 * a successful response into a result of type T through the subclass hook handleResponse. Query
 * parameters are optional and must be set before the runnable executes.
 */
package com.cynovio.holmes.service.async

import com.cynovio.holmes.api.request.OkHttpRequestHandler
import com.cynovio.holmes.api.request.OkHttpResponseHandler
import com.cynovio.holmes.api.request.RequestHandlerFactory
import com.cynovio.holmes.commons.async.DownloadRunnable
import com.cynovio.holmes.commons.data.source.remote.NetworkException
import java.io.IOException
import okhttp3.Response

abstract class OkHttpDownloadRunnable<T> : DownloadRunnable<T>() {
    private var httpParams: Map<String, String>? = null
    val requestHandler: OkHttpRequestHandler = RequestHandlerFactory.instance.getRequestHandler()
    val responseHandler: OkHttpResponseHandler = OkHttpResponseHandler()

    @Throws(Exception::class)
    override fun executeRequest(): T {
        val response = requestHandler.doGet(apiUrl, httpParams)
        if (null != response && response.isSuccessful) {
            return handleResponse(response)
        } else if (null != response) {
            throw NetworkException.Builder().httpResponseCode(response.code())
                .errorBody(response.body()?.string()).build()
        } else {
            throw NullPointerException()
        }
    }

    @Throws(IOException::class)
    protected abstract fun handleResponse(response: Response): T
    fun setHttpParams(httpParams: Map<String, String>) {
        this.httpParams = httpParams
    }
}

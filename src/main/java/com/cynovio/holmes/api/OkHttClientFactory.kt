/*
 * Hands out one OkHttpClient per RequestType, building it on the first request and caching it for
 * the life of the single factory instance. The types differ only in the timeout read from remote
 * config and whether the shared PersistentCookieJar is attached. Interceptor lists and timeouts
 * take effect only on the first call for a type; later calls return the cached client unchanged.
 */
package com.cynovio.holmes.api

import com.cynovio.holmes.api.request.PersistentCookieJar
import com.cynovio.holmes.data.source.RemoteConfigDataSource
import java.util.concurrent.TimeUnit
import okhttp3.Interceptor
import okhttp3.OkHttpClient

/**
 * Only the remoteConfig given to the first getInstance call is kept; later arguments are ignored.
 */
class OkHttClientFactory private constructor(private val remoteConfig: RemoteConfigDataSource) {
    companion object {
        private var factory: OkHttClientFactory? = null
        fun getInstance(remoteConfig: RemoteConfigDataSource): OkHttClientFactory {
            if (factory == null) {
                factory = OkHttClientFactory(remoteConfig)
            }
            return factory!!
        }
    }

    enum class RequestType {
        UNAUTHORIZED_REQUEST,
        LOW_LATENCY_REQUEST,
        HIGH_LATENCY_REQUEST
    }

    private val clients = mutableMapOf<RequestType, OkHttpClient>()

    fun getOkHttpClient(
        tag: RequestType,
        interceptors: List<Interceptor>? = null,
        networkInterceptors: List<Interceptor>? = null
    ): OkHttpClient {

        if (clients[tag] != null) {
            return clients[tag]!!
        }
        // UNAUTHORIZED_REQUEST uses the low-latency timeout but no cookie jar, so it neither sends
        // nor stores cookies.
        val client = when (tag) {
            RequestType.UNAUTHORIZED_REQUEST -> createOkHttpClient(
                interceptors,
                networkInterceptors,
                remoteConfig.getLowLatencyRequestTimeoutInSeconds(),
                false
            )
            RequestType.LOW_LATENCY_REQUEST -> createOkHttpClient(
                interceptors,
                networkInterceptors,
                remoteConfig.getLowLatencyRequestTimeoutInSeconds(),
                true
            )
            else -> {
                createOkHttpClient(
                    interceptors,
                    networkInterceptors,
                    remoteConfig.getHighLatencyRequestTimeoutInSeconds(),
                    true
                )
            }
        }
        clients[tag] = client
        return client
    }

    private fun createOkHttpClient(
        interceptors: List<Interceptor>? = null,
        networkInterceptors: List<Interceptor>? = null,
        connectReadWriteTimeoutInSeconds: Long,
        addCookie: Boolean
    ): OkHttpClient {
        // Connect timeout is fixed at 60 seconds; only read and write use the passed value, and
        // failed connections are not retried by OkHttp.
        val httpClient = OkHttpClient.Builder()
            .retryOnConnectionFailure(false)
            .connectTimeout(60, TimeUnit.SECONDS)
            .readTimeout(connectReadWriteTimeoutInSeconds, TimeUnit.SECONDS)
            .writeTimeout(connectReadWriteTimeoutInSeconds, TimeUnit.SECONDS)
        if (addCookie) {
            httpClient.cookieJar(PersistentCookieJar.instance)
        }

        // Interceptors are added in list order, which is the order OkHttp runs them in.
        interceptors?.forEach {
            httpClient.addInterceptor(it)
        }
        networkInterceptors?.forEach {
            httpClient.addNetworkInterceptor(it)
        }
        return httpClient.build()
    }
}

package com.cynovio.holmes.service.intent

import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.support.v4.app.JobIntentService

import com.cynovio.holmes.api.CustomRequestHeaderInterceptor
import com.cynovio.holmes.api.OkHttpNetworkRequestLogger
import com.cynovio.holmes.api.request.PersistentCookieJar
import com.cynovio.holmes.commons.broadcast.event.EventBusFactory
import com.cynovio.holmes.commons.logs.Logger
import com.cynovio.holmes.data.source.RemoteConfigDataSource
import com.cynovio.holmes.presentation.SpeedTestCompleteEvent
import com.cynovio.holmes.presentation.SpeedTestCompleteEvent.SpeedTestResult
import com.cynovio.holmes.util.InjectionCore

import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.InputStream
import java.net.SocketException
import java.util.concurrent.TimeUnit

import okhttp3.Call
import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response

/**
 * Downloads a reference file and calculates the connection speed to determine how strong the users current
 * connection is.
 */
class InternetSpeedAnalyzerService : JobIntentService() {
    private val client: OkHttpClient
    /**
     * Bandwidth thresholds in kbps: below 150 is slow, below 550 good, from there on excellent.
     */
    private val POOR_BANDWIDTH = 150
    private val GOOD_BANDWIDTH = 550
    private val remoteConfigDataSource: RemoteConfigDataSource

    init {
        // Plug in custom Interceptors in the client
        client = OkHttpClient.Builder()
                .addNetworkInterceptor(CustomRequestHeaderInterceptor())
                .addNetworkInterceptor(OkHttpNetworkRequestLogger())
                .cookieJar(PersistentCookieJar.instance)
                .retryOnConnectionFailure(false)
                .connectTimeout(15, TimeUnit.SECONDS)
                .readTimeout(15, TimeUnit.SECONDS)
                .writeTimeout(2, TimeUnit.MINUTES).build()


        // Obtain the data source for the remote config
        remoteConfigDataSource = InjectionCore.provideRemoteConfigDataSource()
    }

    override fun onHandleWork(intent: Intent) {
        try {
            // A null sampleFile throws here. The exception is caught and ignored, so no result is
            // broadcast.
            testNetworkSpeed(remoteConfigDataSource.sampleFile!!)
        } catch (e: Exception) {
            // do nothing
        }
    }

    /**
     * Determine if the current connection is WIFI or MOBILE, and if the user is on Edge, 3G, HSPA, etc.
     *
     * @return the name of the type of network the user is currently on.
     */
    private fun determineNetworkType(): String {
        val connectivityManager = this.applicationContext
                .getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val networkInfo = connectivityManager.activeNetworkInfo

        return if (networkInfo != null && networkInfo.type == ConnectivityManager.TYPE_WIFI) {
            "WIFI"
        } else if (networkInfo != null && networkInfo.type == ConnectivityManager.TYPE_MOBILE) {
            // For mobile connections, the subtype name is returned instead of a fixed label.
            networkInfo.subtypeName
        } else {
            "Unknown"
        }
    }

    /**
     *
     * Test the network speed by downloading the specified file from the server. The time taken
     * by the download is recorded, which will then be used to calculate an approximate Kbps speed.
     *
     * @param fileToDownload the endpoint to the file to download. We use the endpoint provided by the remote config.
     */
    private fun testNetworkSpeed(fileToDownload: String) {
        Logger.d(TAG, "Testing networking speed")

        val request = Request.Builder().url(fileToDownload).build()

        // Taken before the call is enqueued, so the measured time includes queueing, connection
        // setup and the full download.
        val startTime = System.currentTimeMillis()

        // enqueue returns at once, so onHandleWork finishes before the download does. The
        // callbacks run on OkHttp's dispatcher thread.
        client.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call?, e: IOException?) {
                Logger.i(TAG, "No internet connection. Network type: " + determineNetworkType())
                broadcastSpeedTestResult(SpeedTestResult.NO_INTERNET)
            }

            override fun onResponse(call: Call?, response: Response?) {
                if (response != null && response.isSuccessful) {
                    var inputStream: InputStream? = null
                    try {
                        inputStream = response.body()?.byteStream()

                        val buffer = ByteArrayOutputStream()

                        try {
                            val data = ByteArray(1024)
                            while (true) {
                                if (inputStream != null && inputStream.read(data) == -1) break
                                buffer.write(data)
                            }
                            buffer.toByteArray()
                        } catch (e: SocketException) {
                            Logger.i(TAG, "No internet connection. Network type: " + determineNetworkType())
                            broadcastSpeedTestResult(SpeedTestResult.NO_INTERNET)
                            return
                        }

                    } finally {
                        if (inputStream != null) {
                            inputStream.close()
                        }
                    }

                    // Taken after the stream is fully read and closed.
                    val endTime = System.currentTimeMillis()
                    val diffInMillis = endTime - startTime
                    // Speed is the fixed 1024 divided by the elapsed seconds, not by the bytes
                    // read. For example, 2000 ms gives 1024 / 2.0 = 512, which is a good
                    // connection, and 4000 ms gives 256.
                    val bandwidth = Math.round(
                            (1024 / (Math.floor(diffInMillis.toDouble()) / 1000))).toInt()

                    if (bandwidth < POOR_BANDWIDTH) {
                        Logger.i(TAG, "Slow internet connection. Actual speed $bandwidth kbps. Network type: " + determineNetworkType())
                        broadcastSpeedTestResult(SpeedTestResult.SLOW_CONNECTION)

                    } else if (bandwidth < GOOD_BANDWIDTH) {
                        Logger.d(TAG, "Good internet connection. Actual speed $bandwidth kbps. Network type: " + determineNetworkType())
                        broadcastSpeedTestResult(SpeedTestResult.GOOD_CONNECTION)

                    } else {
                        Logger.d(TAG, "Excellent internet connection. Actual speed $bandwidth kbps. Network type: " + determineNetworkType())
                        broadcastSpeedTestResult(SpeedTestResult.EXCELLENT_CONNECTION)
                    }
                } else {
                    // A non-successful response is only logged, and no result is broadcast.
                    Logger.i(TAG, "Download of sample file failed. Network type: " + determineNetworkType())
                    response?.close()
                }

            }
        })
    }

    /**
     * Broadcasts the results of the speed test via the EventBus.
     *
     * @param result the SpeedTestResult to send via an EventBus Event to the UI layer.
     */
    private fun broadcastSpeedTestResult(result: SpeedTestResult) {
        EventBusFactory
                    .getInstance()
                    .eventBus
                    .post(SpeedTestCompleteEvent(result))
    }

    companion object {
        /**
         * enqueueWork needs the same job id for every call made for this service class.
         */
        private const val JOB_ID = 1000
        private const val TAG = "InternetSpeedAnalyzerService"

        fun startServiceFrom(context: Context) {
            enqueueWork(context, InternetSpeedAnalyzerService::class.java, JOB_ID,
                    Intent(context, InternetSpeedAnalyzerService::class.java))
        }
    }
}

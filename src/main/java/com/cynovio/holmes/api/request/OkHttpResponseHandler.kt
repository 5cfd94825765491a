/*
 * Turns an OkHttp response body into Gson-parsed objects, reading Date fields through
 * DateDeserializer. Both methods read the whole body as a string, which consumes it. Any failure,
 * including a null response or body, is logged and returns null instead of throwing.
 */
package com.cynovio.holmes.api.request

import com.cynovio.holmes.api.DateDeserializer
import com.cynovio.holmes.commons.logs.DurationCalculator
import com.cynovio.holmes.commons.logs.Logger
import com.google.gson.GsonBuilder
import okhttp3.Response
import java.io.IOException
import java.lang.reflect.Type
import java.text.MessageFormat
import java.util.Date

class OkHttpResponseHandler {

    @Throws(IllegalStateException::class, IOException::class)
    fun <V> handleResponse(response: Response?, type: Class<V>): V? {
        val durationCalculator = DurationCalculator()
        durationCalculator.start()

        val result = try {
            val jsonData = response?.body()!!.string()

            val gson = GsonBuilder().registerTypeAdapter(Date::class.java, DateDeserializer()).create()

            gson.fromJson(jsonData, type)
        } catch (e: Exception) {
            val message = MessageFormat.format("Error processing response with type = {0}: {1}", type.simpleName, e.message)
            Logger.e(TAG, message, e)
            null
        }

        // Runs after both success and failure, so the logged time includes failed parses.
        Logger.d(TAG, "Parsed response in " + durationCalculator.end().formattedTime)
        return result
    }

    @Throws(IllegalStateException::class, IOException::class)
    fun <C> handleListResponse(response: Response?, type: Type): List<C>? {
        var result: List<C>? = null
        try {
            val jsonData = response?.body()!!.string()

            val gson = GsonBuilder().registerTypeAdapter(Date::class.java, DateDeserializer()).create()

            result = gson.fromJson<List<C>>(jsonData, type)
        } catch (e: Exception) {
            val message = MessageFormat.format("Error processing response with type = {0}: {1}", type.toString(), e.message)
            Logger.e(TAG, message, e)
        }

        return result
    }

    companion object {
        private val TAG = "OkHttpResponseHandler"
    }
}

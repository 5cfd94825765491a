/*
 * Parses a response body with a Gson adapter and turns any failure into a ResponseParsingException
 * holding the raw text and content type.
 */
package com.cynovio.holmes.commons.data.source.remote

import com.google.gson.Gson
import com.google.gson.TypeAdapter
import okhttp3.ResponseBody
import retrofit2.Converter

class CormantJsonResponseConverter<T>(
        private val adapter: TypeAdapter<T>,
        private val gson: Gson
) : Converter<ResponseBody, T> {


    override fun convert(value: ResponseBody): T? {
        // The text is read before parsing so that it is still available for the exception.
        val rawBody = value.string()
        return try {
            adapter.fromJson(rawBody)
        } catch (t: Throwable) {
            throw ResponseParsingException(rawBody, value.contentType()?.toString(), t)
        } finally {
            value.close()
        }
    }
}

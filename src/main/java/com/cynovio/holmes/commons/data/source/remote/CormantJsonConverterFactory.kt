/*
 * Supplies Retrofit converters. Request bodies are serialized by Gson's standard converter, while
 * response bodies go through CormantJsonResponseConverter, which reads the body as text and wraps
 * any parse error.
 */
package com.cynovio.holmes.commons.data.source.remote

import com.google.gson.Gson
import com.google.gson.TypeAdapter
import com.google.gson.reflect.TypeToken
import java.lang.reflect.Type
import okhttp3.RequestBody
import okhttp3.ResponseBody
import retrofit2.Converter
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

class CormantJsonConverterFactory @JvmOverloads constructor(
        private val gson: Gson = Gson()
) : Converter.Factory() {

    override fun requestBodyConverter(type: Type, parameterAnnotations: Array<Annotation>,
                                      methodAnnotations: Array<Annotation>, retrofit: Retrofit): Converter<*, RequestBody>? {
        // A new GsonConverterFactory is created on each call, using the same Gson instance.
        return GsonConverterFactory.create(gson).requestBodyConverter(type, parameterAnnotations, methodAnnotations, retrofit)
    }

    override fun responseBodyConverter(type: Type, annotations: Array<Annotation>, retrofit: Retrofit): Converter<ResponseBody, *>? {
        // The unchecked cast lets the adapter for any requested type fit the converter's generic
        // parameter.
        val adapter = gson.getAdapter(TypeToken.get(type)) as TypeAdapter<Any>
        return CormantJsonResponseConverter(adapter, gson)
    }
}

/*
 * Connects a Retrofit call to a LoadDataCallback and keeps the RequestManager's in-flight list up
 * to date. A successful response passes its body on unless the overridable onRequestSuccess
 * returns false. HTTP error responses, transport failures and parse failures each become a
 * NetworkException and go through the overridable onRequestFail, which by default forwards to
 * onFailure.
 */
package com.cynovio.holmes.commons.data.source.remote

import com.cynovio.holmes.commons.data.source.LoadDataCallback
import com.cynovio.holmes.commons.extensions.exception.messageOrClassname
import com.cynovio.holmes.commons.logs.Logger
import com.cynovio.holmes.commons.util.GsonUtil
import com.cynovio.holmes.commons.util.HttpUtil
import com.google.gson.JsonSyntaxException
import java.io.IOException
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

open class RetrofitCallback<T>(private var requestManager: RequestManager<Call<*>>,
                               private var loadDataCallback: LoadDataCallback<T>) : Callback<T> {

  override fun onResponse(call: Call<T>, response: Response<T>) {
    // The call is removed before the response is handled, on success and on error.
    requestManager.removeInflightRequest(call)
    if (response.isSuccessful) {
      val data = response.body()
      if (onRequestSuccess(data)) {
        loadDataCallback?.onSuccess(data)
      }
    } else {
      // An OkHttp body can be read only once, so it is captured as a string here and reused both
      // for the exception and for the JSON parse.
      val errorBodyString = getResponseBody(response)
      val networkExceptionBuilder = NetworkException.Builder()
          .httpResponseCode(response.code())
          .errorBody(errorBodyString)
          .contentType(response.errorBody()?.contentType().toString())
      val errorResponseViewModel = parseResponseBody(errorBodyString)
      // When the body parses, its message becomes errorCode and its messageDetail becomes the
      // exception message; for example, message X with messageDetail Y gives errorCode X and
      // message Y.
      errorResponseViewModel?.let { errorResponse ->
        networkExceptionBuilder
            .message(errorResponse.messageDetail)
          .errorCode(errorResponse.message)
      }
      val networkException = networkExceptionBuilder.build()
      onRequestFail(networkException)
    }
  }

  open fun onRequestSuccess(result: T?): Boolean {
    return true
  }

  override fun onFailure(call: Call<T>, t: Throwable) {
    val isConnected = HttpUtil.isNetworkAvailable()
    // In the shown code, a ResponseParsingException comes only from CormantJsonResponseConverter
    // failing on a body that has already been received.
    val isParsingError = t is ResponseParsingException
    if (isParsingError) {
      Logger.e(TAG, "Failed parsing response from ${call.request().url()}", t)
      val responseRaw = (t as ResponseParsingException).responseRaw
      // JSON bodies are logged in full; other bodies are cut to the first 200 characters.
      if (t.contentType?.contains("json", ignoreCase = true) == true) {
        Logger.i(TAG, "Response Body:  $responseRaw")
      } else {
        Logger.i(TAG, "Response Body: ${responseRaw.take(MAX_CHARS_FOR_LOG)}")
      }
    } else if (isConnected) {
      Logger.i(TAG, "Request to ${call.request().url()} failed: ${t.javaClass.name}: $t")
    }
    requestManager.removeInflightRequest(call)
    val networkExceptionBuilder = NetworkException.Builder()
        .cause(t)
    if (isParsingError) {
      networkExceptionBuilder.message("Response Parsing Error")
      // The raw text is capped here as well; a 5000-character HTML page keeps only its first 200
      // characters.
      networkExceptionBuilder.errorBody((t as ResponseParsingException).responseRaw.take(MAX_CHARS_FOR_LOG))
    } else {
      networkExceptionBuilder.message(t.messageOrClassname())
    }
    val networkException = networkExceptionBuilder.build()

    onRequestFail(networkException)
  }

  private fun parseResponseBody(responseBody: String?): ErrorResponseViewModel? {
    // A null or empty body skips parsing and yields null, which leaves errorCode and message
    // unset.
    if (responseBody.isNullOrEmpty()) {
      return null
    }
    try {
      return GsonUtil.fromJson(responseBody, ErrorResponseViewModel::class.java)
    } catch (e: JsonSyntaxException) {
      Logger.i(TAG, "Response Body: '$responseBody'")
    }

    return null
  }

  open fun onRequestFail(exception: NetworkException) {
    loadDataCallback?.onFailure(exception)
  }

  private fun <T> getResponseBody(response: Response<T>): String? {
    try {
      return response.errorBody()?.string()
    } catch (e: IOException) {
      Logger.w(TAG, "Error while parsing error body. Reason:  ${e.message}", e)
    }
    return null
  }

  companion object {
    private const val MAX_CHARS_FOR_LOG = 200
    private const val TAG = "RetrofitCallback"
  }
}

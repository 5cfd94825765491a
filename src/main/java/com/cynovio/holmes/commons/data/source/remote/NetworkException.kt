/*
 * Describes a failed request: URL, HTTP status code, error code, error body, content type, message
 * and an optional cause. The constructor is private, so instances come only from the nested
 * Builder, where callers set whichever fields they know and then call build. toString prints every
 * field except the cause.
 */
package com.cynovio.holmes.commons.data.source.remote

class NetworkException private constructor(
        val url: String?, val httpResponseCode: Int, val errorCode: String?, message: String?,
        cause: Throwable?, val errorBody: String?, val contentType: String?)
    : Exception(message, cause) {

    override fun toString(): String {
        // Null fields appear as the text null in the output.
        return "NetworkException{" +
                "httpResponseCode=" + httpResponseCode +
                ", errorCode=" + errorCode +
                ", errorBody='" + errorBody + '\''.toString() +
                ", contentType='" + contentType + '\''.toString() +
                ", message='" + message + '\''.toString() +
                ", url='" + url.toString() + '\''.toString() +
                '}'.toString()
    }

    class Builder {

        private var url: String? = null

        /**
         * This stays 0 unless httpResponseCode is called; RetrofitCallback's onFailure path never
         * sets it.
         */
        private var httpResponseCode: Int = 0
        private var errorCode: String? = null
        private var cause: Throwable? = null
        private var errorBody: String? = null
        private var message: String? = null

        fun url(url: String?): Builder {
            this.url = url
            return this
        }

        fun httpResponseCode(httpResponseCode: Int): Builder {
            this.httpResponseCode = httpResponseCode
            return this
        }

        fun errorCode(errorCode: String?): Builder {
            this.errorCode = errorCode
            return this
        }

        fun cause(cause: Throwable?): Builder {
            this.cause = cause
            return this
        }

        fun errorBody(errorBody: String?): Builder {
            this.errorBody = errorBody
            return this
        }

        fun message(message: String?): Builder {
            this.message = message
            return this
        }


        private var contentType: String? = null

        fun contentType(contentType: String?): Builder {
            this.contentType = contentType
            return this
        }

        /**
         * Each call creates a new exception from the current values, and the builder keeps those
         * values afterwards.
         */
        fun build(): NetworkException {
            return NetworkException(url, httpResponseCode,
                    errorCode, message, cause, errorBody, contentType)
        }


    }
}

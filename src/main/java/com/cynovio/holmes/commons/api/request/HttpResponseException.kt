package com.cynovio.holmes.commons.api.request

import java.io.IOException

/**
 * A server reply with an unsuccessful HTTP status; errorCode is the server's own error code when
 * it sent one.
 */
class HttpResponseException(val statusCode: Int, val errorCode: String?, message: String) : IOException(message) {

    constructor(statusCode: Int, message: String) : this(statusCode, null, message)
}

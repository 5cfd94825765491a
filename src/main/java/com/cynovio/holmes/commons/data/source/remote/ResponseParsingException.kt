/*
 * A parse failure that carries the raw response text and content type; its message comes from the
 * cause.
 */
package com.cynovio.holmes.commons.data.source.remote

class ResponseParsingException(var responseRaw: String,
                               var contentType: String?,
                               cause: Throwable)
    : Exception(cause.message, cause)

package com.cynovio.holmes.commons.util

/**
 * A deep copy could not be made.
 */
class CloningException(message: String, cause: Throwable) : Exception(message, cause)

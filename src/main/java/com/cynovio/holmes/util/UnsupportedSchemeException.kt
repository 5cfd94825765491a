/*
 * Exception type that mirrors the constructors of Exception, so callers can attach a message, a
 * cause, or both.
 */
package com.cynovio.holmes.util

import android.os.Build
import android.support.annotation.RequiresApi

class UnsupportedSchemeException : Exception {
    constructor() : super()

    constructor(message: String) : super(message)

    constructor(message: String, cause: Throwable) : super(message, cause)

    constructor(cause: Throwable) : super(cause)

    /**
     * Exception has this suppression and stack-trace overload only from API 24, hence the
     * annotation.
     */
    @RequiresApi(api = Build.VERSION_CODES.N)
    constructor(message: String, cause: Throwable, enableSuppression: Boolean, writableStackTrace: Boolean) : super(message, cause, enableSuppression, writableStackTrace)
}

/*
 * An Exception type built from a cause, a message, or both.
 */
package com.cynovio.holmes.commons.data.source.local

class DatabaseException : Exception {

    constructor(throwable: Throwable) : super(throwable) {}
    constructor(detailMessage: String, throwable: Throwable) : super(detailMessage, throwable) {}
    constructor(message: String) : super(message) {}
}

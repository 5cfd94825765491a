package com.cynovio.holmes.domain.usecase.version

/**
 * Raised when the app version cannot be read or its major number differs from the web's.
 */
class VersionCheckException : Exception()

package com.cynovio.holmes.domain.usecase.security

/**
 * Raised when the device is rooted and rooted devices are not allowed.
 */
class RootedDeviceException : Exception()

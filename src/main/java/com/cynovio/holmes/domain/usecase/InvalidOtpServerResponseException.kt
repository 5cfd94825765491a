package com.cynovio.holmes.domain.usecase

/**
 * Raised when the server answers an OTP request successfully but without a body.
 */
class InvalidOtpServerResponseException : Exception()

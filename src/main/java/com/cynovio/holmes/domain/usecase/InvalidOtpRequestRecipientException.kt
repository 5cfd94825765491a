package com.cynovio.holmes.domain.usecase

/**
 * Raised when no recipient is configured for OTP requests sent by text message.
 */
class InvalidOtpRequestRecipientException : Exception()

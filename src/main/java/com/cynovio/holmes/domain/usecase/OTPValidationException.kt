package com.cynovio.holmes.domain.usecase

/**
 * Raised when the entered code matches none of the accepted time steps.
 */
class OTPValidationException : Exception()

package com.cynovio.mpower.presentation.registration.event

/**
 * Marker interface with no members, posted when the registration OTP request succeeds.
 */
interface OTPRequestSuccessEvent

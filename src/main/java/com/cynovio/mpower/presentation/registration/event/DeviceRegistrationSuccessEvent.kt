package com.cynovio.mpower.presentation.registration.event

/**
 * Marker interface with no members, posted when the device registration OTP is validated.
 */
interface DeviceRegistrationSuccessEvent

/*
 * Holds the HTTP-style status, error code and optional message of a failed device registration.
 */
package com.cynovio.mpower.presentation.registration.event

class DeviceRegistrationFailedEvent(val statusCode: Int, val errorCode: String, val msg: String?)

/*
 * Describes a failed OTP request. The message-only constructor leaves statusCode at 0 and
 * errorCode null, and msg can only be set inside this class.
 */
package com.cynovio.mpower.presentation.registration.event

class OTPRequestFailedEvent {
    var statusCode: Int = 0
    var errorCode: String? = null
    var msg: String? = null
        private set

    constructor(msg: String) {
        this.msg = msg
    }

    constructor(statusCode: Int, errorCode: String, msg: String) {
        this.statusCode = statusCode
        this.errorCode = errorCode
        this.msg = msg
    }
}

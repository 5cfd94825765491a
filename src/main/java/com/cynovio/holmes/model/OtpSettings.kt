/*
 * One-time password settings; disabled by default, with length 6 and expiration 0 minutes.
 */
package com.cynovio.holmes.model

class OtpSettings {

    var enabled: Boolean = false

    var expirationInMinutes: Int = 0

    var length = 6

    var messageFormat: String? = null

    var secretKey: String? = null

    var smsReceiver: String? = null
}

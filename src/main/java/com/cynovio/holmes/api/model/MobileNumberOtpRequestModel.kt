/*
 * Carries a phone number and an optional code, null by default.
 */
package com.cynovio.holmes.api.model

class MobileNumberOtpRequestModel(
    val phoneNumber: String,
    val code: String? = null
)

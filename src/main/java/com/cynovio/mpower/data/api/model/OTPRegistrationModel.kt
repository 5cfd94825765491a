/*
 * Validation body: OTP, request id and user key, plus client credentials kept in AuthModelBase.
 */
package com.cynovio.mpower.data.api.model

import com.cynovio.holmes.model.AuthModelBase

class OTPRegistrationModel(val otp: String?, val otpRequestId: String?, val userKey: String?, clientId: String?, clientSecret: String?) : AuthModelBase() {

    init {
        this.clientId = clientId
        this.clientSecret = clientSecret
    }

}

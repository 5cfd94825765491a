/*
 * OTP request body: a user key plus client credentials stored in AuthModelBase fields.
 */
package com.cynovio.mpower.data.api.model

import com.cynovio.holmes.model.AuthModelBase

class MobileNumberModel(val userKey: String?, clientId: String?, clientSecret: String?) : AuthModelBase() {

    init {
        this.clientId = clientId
        this.clientSecret = clientSecret
    }
}

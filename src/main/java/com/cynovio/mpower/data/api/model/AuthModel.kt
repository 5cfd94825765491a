/*
 * Auth request body: a device id plus client credentials stored in AuthModelBase fields.
 */
package com.cynovio.mpower.data.api.model

import com.cynovio.holmes.model.AuthModelBase

class AuthModel(val deviceId: String?, clientId: String?, clientSecret: String?) : AuthModelBase() {

    init {
        this.clientId = clientId
        this.clientSecret = clientSecret
    }
}

/*
 * Response of OTP validation: device id, tenant URL and key, read-only outside the class.
 */
package com.cynovio.mpower.data.api.model

import com.cynovio.holmes.model.AuthModelBase

class AuthTenantModel : AuthModelBase() {
    var deviceId: String? = null
        private set

    var tenantUrl: String? = null
        private set

    var tenantKey: String? = null
        private set
}

/*
 * Login request with credentials, tenant key and an optional mobile number.
 */
package com.cynovio.holmes.model

import com.google.gson.annotations.SerializedName

class LoginModel(
        var userName: String?,
        var password: String?,
        var tenantKey: String?
) {
    var mobileNumber: String? = null
    /**
     * Gson reads and writes this as encrypted rather than isEncrypted.
     */
    @SerializedName("encrypted")
    var isEncrypted: Boolean = false
}

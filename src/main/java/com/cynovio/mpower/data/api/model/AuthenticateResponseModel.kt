/*
 * Response of authenticate: tenant key and URL, read-only outside the class.
 */
package com.cynovio.mpower.data.api.model

class AuthenticateResponseModel {

    var tenantKey: String? = null
        private set

    var tenantUrl: String? = null
        private set

}

/*
 * Response of requestOTP; carries the id, with a public setter.
 */
package com.cynovio.mpower.data.api.model

import com.cynovio.holmes.model.AuthModelBase

class RequestIdModel : AuthModelBase() {
    var requestId: String? = null
}

/*
 * Holds an error message and detail, read-only outside this class.
 */
package com.cynovio.mpower.data.api.model

class AuthErrorResponseViewModel {
    var message: String? = null
        private set

    var messageDetail: String? = null
        private set

}

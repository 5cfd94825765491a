/*
 * Carries an error message and its detail; reading either before it is assigned throws.
 */
package com.cynovio.holmes.data.source.remote.model

class ErrorResponseViewModel {
    lateinit var message: String
    lateinit var messageDetail: String
}

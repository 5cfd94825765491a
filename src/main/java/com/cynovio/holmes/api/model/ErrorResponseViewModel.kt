/*
 * Holds a single nullable message, which stays null until something assigns it.
 */
package com.cynovio.holmes.api.model

class ErrorResponseViewModel {

    var message: String? = null

}

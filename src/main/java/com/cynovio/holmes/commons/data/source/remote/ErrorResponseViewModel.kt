/*
 * Gson target for error bodies, read by RetrofitCallback's error handling.
 */
package com.cynovio.holmes.commons.data.source.remote

class ErrorResponseViewModel {
    var message: String? = null
    var messageDetail: String? = null
}

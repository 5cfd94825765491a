/*
 * Holds an authorization error code and description, both empty strings until set.
 */
package com.cynovio.holmes.data.source.remote.model

class AuthorizationOutputViewModel {
    var errorCode = ""
    var errorDescription = ""
}

/*
 * Abstract base giving subclasses nullable client id and client secret properties.
 */
package com.cynovio.holmes.model

abstract class AuthModelBase {
    var clientSecret: String? = null
    var clientId: String? = null
}

/*
 * Closed set of validation failure kinds, each a singleton: Length or Format.
 */
package com.cynovio.holmes.validator

sealed class ValidationError {
    object Length : ValidationError()
    object Format : ValidationError()
}

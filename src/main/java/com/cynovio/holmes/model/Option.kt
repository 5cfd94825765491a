/*
 * Serializable wrapper around one string; the no-argument constructor leaves it null.
 */
package com.cynovio.holmes.model

import java.io.Serializable

class Option : Serializable {

    var value: String? = null

    constructor()

    constructor(value: String) {
        this.value = value
    }
}

/*
 * Holds two map keys that outside code can read but never assign.
 */
package com.cynovio.holmes.model

class GoogleMaps {
    var serverKey: String? = null
        private set

    var browserKey: String? = null
        private set
}

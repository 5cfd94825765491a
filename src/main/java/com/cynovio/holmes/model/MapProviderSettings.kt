/*
 * Provider type code, Google Maps keys and a mapBox string, all publicly read-only.
 */
package com.cynovio.holmes.model

class MapProviderSettings {
    var mapProviderType: Int = 0
        private set

    var googleMaps: GoogleMaps? = null
        private set

    var mapBox: String? = null
        private set
}

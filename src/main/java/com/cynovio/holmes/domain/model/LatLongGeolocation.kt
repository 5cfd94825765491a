/*
 * Holds a latitude and longitude pair, either copied from an Android Location or given directly,
 * and only code inside the class can change them.
 */
package com.cynovio.holmes.domain.model

import android.location.Location

class LatLongGeolocation {
    var latitude = 0.0
        private set
    var longitude = 0.0
        private set

    constructor(location: Location) {
        latitude = location.latitude
        longitude = location.longitude
    }

    constructor(latitude: Double, longitude: Double) {
        this.latitude = latitude
        this.longitude = longitude
    }
}

/*
 * Whether mobile maps are on, under the JSON key mobileMapsEnabled, and how agent geolocation is
 * pulled; both are read-only outside the class.
 */
package com.cynovio.holmes.model

import com.google.gson.annotations.SerializedName

class MapSettings {
    @SerializedName("mobileMapsEnabled")
    var isMobileMapsEnabled: Boolean = false
        private set

    var pullMobileGeolocationSettings: PullMobileGeolocationSettings? = null
        private set
}

/*
 * How agent geolocation is pulled: an activity string and an integer interval, read from the JSON
 * keys byActivity and interval.
 */
package com.cynovio.holmes.model

import com.google.gson.annotations.SerializedName

class PullMobileGeolocationSettings {
    @SerializedName("byActivity")
    var mapPullAgentsGeolocationByActivity: String? = null
        private set

    @SerializedName("interval")
    var mapPullAgentsGeolocationEvery: Int = 0
        private set
}

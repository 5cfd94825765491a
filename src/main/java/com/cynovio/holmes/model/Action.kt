/*
 * Describes a task action: label, icon, confirmation text, next status and flags; the
 * SerializedName annotations let Gson map JSON names without the is prefix onto these boolean
 * properties.
 */
package com.cynovio.holmes.model

import com.google.gson.annotations.SerializedName

class Action {
    var label: String? = null
    var androidIcon: String? = null
    var confirmation: String? = null
    var nextStatus: String? = null
    var unassignAgent = false

    @SerializedName("captureGeolocation")
    var isCaptureGeolocation = false

    @SerializedName("mandatoryCheck")
    var isMandatoryCheck = false

    @SerializedName("assignToSelf")
    var isAssignToSelf = false

    @SerializedName("onlineOnly")
    var isOnlineOnly = false
    var statusFilter: List<String>? = null
}

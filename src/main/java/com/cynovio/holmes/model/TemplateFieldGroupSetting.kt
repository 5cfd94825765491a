/*
 * Holds a group's disabled and required flags, read from JSON keys "disabled" and "required".
 */
package com.cynovio.holmes.model

import com.google.gson.annotations.SerializedName

class TemplateFieldGroupSetting {
    @SerializedName("disabled")
    var isDisabled: Boolean = false

    @SerializedName("required")
    var isRequired: Boolean = false

    var serviceGroupId: String? = null
}

/*
 * Password change request; isEncrypted is sent as encrypted and is left out of data-class equality
 * and copy.
 */
package com.cynovio.holmes.model

import com.google.gson.annotations.SerializedName

data class PasswordModel(
        var newPassword: String,
        var oldPassword: String
) {
    @SerializedName("encrypted")
    var isEncrypted: Boolean = false
}

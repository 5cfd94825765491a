/*
 * Holds the authentication response fields that Gson reads, plus a nested extra-field record that
 * ORMLite stores and links to a user.
 */
package com.cynovio.holmes.api.model

import com.cynovio.holmes.model.ExtraFieldType
import com.cynovio.holmes.model.repo.User
import com.google.gson.annotations.SerializedName
import com.j256.ormlite.field.DatabaseField
import com.j256.ormlite.table.DatabaseTable

class AuthenticateModel {

    /**
     * Gson reads the JSON key changePassword into this property, and the next property takes
     * canSkipChangePassword.
     */
    @SerializedName("changePassword")
    var isChangePassword = false
    @SerializedName("canSkipChangePassword")
    var isShowSkipButton = false
    var user: User? = null
    var senderId: String? = null
    var clientId: String? = null

    @DatabaseTable(tableName = "userExtraField")
    class UserExtraField {

        /**
         * ORMLite stores the user as a userId foreign column and creates and refreshes it
         * automatically; the JVM transient marker keeps Gson from serializing it.
         */
        @DatabaseField(columnName = "userId", foreign = true, foreignAutoCreate = true, foreignAutoRefresh = true)
        @Transient
        var user: User? = null

        @DatabaseField
        var value: String? = null

        @DatabaseField(id = true)
        var id: String? = null

        @DatabaseField
        var name: String? = null

        @DatabaseField
        var isMandatory: Boolean = false

        @DatabaseField
        var extraFieldType: ExtraFieldType? = null

        @DatabaseField
        var sequence: Int = 0
    }
}

/*
 * Stores a contact row with a display name, email address and online flag, keyed by id.
 */
package com.cynovio.holmes.model.repo

import com.google.gson.annotations.SerializedName
import com.j256.ormlite.field.DatabaseField
import com.j256.ormlite.table.DatabaseTable

@DatabaseTable(tableName = "userContact")
class UserContact {
    @DatabaseField(id = true)
    var id: String? = null
    @DatabaseField
    var fullName: String? = null
        private set
    @DatabaseField
    var emailAddress: String? = null
        private set
    @DatabaseField(columnName = "online")
    @SerializedName("online")
    var isOnline: Boolean = false

    /**
     * Falls back to the default Object string when fullName is null, so the result is never null.
     */
    override fun toString(): String {
        return if (fullName == null) super.toString() else fullName!!
    }
}

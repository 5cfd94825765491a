/*
 * Stores a user account with its profile, login state and map location in the user table. The
 * roles and extra fields live in other tables that point back through a field named user, and both
 * load eagerly with the user. SerializedName keeps the JSON keys of the boolean flags without the
 * "is" prefix, matching their column names.
 */
package com.cynovio.holmes.model.repo

import com.google.gson.annotations.SerializedName
import com.j256.ormlite.field.DatabaseField
import com.j256.ormlite.field.ForeignCollectionField
import com.j256.ormlite.table.DatabaseTable
import java.util.Date

@DatabaseTable(tableName = "user")
class User {
    @DatabaseField(id = true)
    var id: String? = null
    @DatabaseField
    var tenantId: String? = null
    @DatabaseField
    var emailAddress: String? = null
    @DatabaseField
    var mobile: String? = null
    @DatabaseField
    var defaultRoleId: String? = null
    @DatabaseField
    var firstName: String? = null
    @DatabaseField
    var lastName: String? = null
    @DatabaseField
    var address: String? = null
    @DatabaseField
    var dateCreated: Date? = null
    @DatabaseField
    var lastModified: Date? = null
    @DatabaseField
    var failedPasswordAttemptCount: Int = 0
    /**
     * The Kotlin property is isChangePassword, while both the JSON key and the column are named
     * changePassword.
     */
    @DatabaseField(columnName = "changePassword")
    @SerializedName("changePassword")
    var isChangePassword: Boolean = false
    @DatabaseField(columnName = "lockedOut")
    @SerializedName("lockedOut")
    var isLockedOut: Boolean = false
    @DatabaseField
    var lastLogin: Date? = null
    @DatabaseField(columnName = "mapEnabled")
    @SerializedName("mapEnabled")
    var isMapEnabled: Boolean = false
    @DatabaseField
    var latitude: Double = 0.toDouble()
    @DatabaseField
    var longitude: Double = 0.toDouble()

    /**
     * Because the collection is eager, ORMLite queries all matching UserRole rows when the user is
     * loaded. foreignFieldName must name the child's back-reference field.
     */
    @ForeignCollectionField(eager = true, foreignFieldName = "user")
    var roles: Collection<UserRole>? = null

    @ForeignCollectionField(eager = true, foreignFieldName = "user")
    var extraFields: Collection<UserExtraField>? = null

    /**
     * If both names are null, the default Object string is returned. A first name of "System" is
     * returned alone. Otherwise the result is "first last", and a missing part prints as "null",
     * for example "X null".
     */
    override fun toString(): String {
        return if (firstName == null && lastName == null) {
            super.toString()
        } else {
            if (firstName != null && firstName == "System")
                firstName!!
            else
                firstName + " " + lastName
        }
    }
}

/*
 * Stores one named extra value for a user, with its order, type and whether it is mandatory,
 * linked back to the owning User row.
 */
package com.cynovio.holmes.model.repo

import com.cynovio.holmes.model.ExtraFieldType
import com.google.gson.annotations.SerializedName
import com.j256.ormlite.field.DatabaseField
import com.j256.ormlite.table.DatabaseTable

@DatabaseTable(tableName = "userExtraField")
class UserExtraField {
    @DatabaseField(id = true)
    var id: String? = null
    /**
     * Being transient, this field keeps Gson from serializing the user again from inside
     * User.extraFields. foreignAutoCreate makes ORMLite create the referenced user first when that
     * user has no id set.
     */
    @DatabaseField(columnName = "userId", foreign = true, foreignAutoRefresh = true, foreignAutoCreate = true)
    @Transient
    var user: User? = null
    @DatabaseField
    var name: String? = null
    @DatabaseField
    var value: String? = null
    @DatabaseField
    var sequence: Int = 0
    @DatabaseField
    var extraFieldType: ExtraFieldType? = null
    @DatabaseField
    @SerializedName("mandatory")
    var isMandatory: Boolean = false
}

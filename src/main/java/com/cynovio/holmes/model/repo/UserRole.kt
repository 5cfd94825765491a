/*
 * Maps a role row of the userRole table, tied to one User and carrying its grants.
 */
package com.cynovio.holmes.model.repo

import com.j256.ormlite.field.DatabaseField
import com.j256.ormlite.field.ForeignCollectionField
import com.j256.ormlite.table.DatabaseTable

@DatabaseTable(tableName = "userRole")
class UserRole {
    @DatabaseField(id = true)
    var id: String? = null

    @DatabaseField(foreign = true, columnName = "userId", foreignAutoRefresh = true)
    @Transient
    var user: User? = null

    /**
     * Eager: loaded with the role, matched on UserGrant's role field.
     */
    @ForeignCollectionField(eager = true, foreignFieldName = "role")
    var grants: Collection<UserGrant>? = null
}

/*
 * Stores one securable granted to a role, keyed by id, and loads the referenced role row whenever
 * the grant is read.
 */
package com.cynovio.holmes.model.repo

import com.j256.ormlite.field.DatabaseField
import com.j256.ormlite.table.DatabaseTable

@DatabaseTable(tableName = "userGrant")
class UserGrant {
    @DatabaseField(id = true)
    var id: String? = null

    @DatabaseField
    var securable: String? = null

    @DatabaseField(columnName = "roleId", foreign = true, foreignAutoRefresh = true)
    var role: UserRole? = null

    /**
     * Produces text such as UserGrant{securable='x'} and leaves out id and role.
     */
    override fun toString(): String {
        return "UserGrant{" +
                "securable='" + securable + '\''.toString() +
                '}'.toString()
    }

}

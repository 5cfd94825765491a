/*
 * Stores a service group row keyed by id; two groups are equal when their ids match, and the hash
 * uses the same id.
 */
package com.cynovio.holmes.model.repo

import com.j256.ormlite.field.DatabaseField
import com.j256.ormlite.table.DatabaseTable

@DatabaseTable(tableName = "serviceGroup")
class ServiceGroup {
    @DatabaseField(id = true)
    var id: String? = null

    @DatabaseField
    var tenantId: String? = null

    /**
     * Setter is private; outside this class the value comes from ORMLite reading the row.
     */
    @DatabaseField
    var sequence: Int = 0
        private set

    @DatabaseField
    var name: String? = null

    @DatabaseField
    var foregroundColor: String? = null

    @DatabaseField
    var backgroundColor: String? = null

    @DatabaseField
    var taskNumberPrefix: String? = null

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other == null || javaClass != other.javaClass) return false

        val that = other as ServiceGroup?

        return id == that!!.id

    }

    /**
     * Throws a NullPointerException if id is still null, so set id before putting a group in a
     * hash set or map.
     */
    override fun hashCode(): Int {
        return id!!.hashCode()
    }

    override fun toString(): String {
        return "ServiceGroup{" +
                "name='" + name + '\''.toString() +
                '}'.toString()
    }


}

/*
 * Joins one task screen, service group and service type in a single ORMLite row; all three are
 * fetched on load, and equality and hashing combine the three links rather than the generated id.
 */
package com.cynovio.holmes.model.repo

import com.j256.ormlite.field.DatabaseField
import com.j256.ormlite.table.DatabaseTable

@DatabaseTable(tableName = "serviceGroupTaskScreenInfo")
class ServiceTypeInfo {

    @DatabaseField(generatedId = true)
    var id: Int = 0

    @DatabaseField(columnName = "serviceGroupId", foreign = true, foreignAutoRefresh = true)
    var serviceGroup: ServiceGroup? = null

    @DatabaseField(columnName = "taskScreenId", foreign = true, foreignAutoRefresh = true)
    var taskScreen: TaskScreen? = null

    @DatabaseField(columnName = "serviceTypeId", foreign = true, foreignAutoRefresh = true)
    var serviceType: ServiceType? = null

    constructor()

    /**
     * Leaves id at 0 so the database assigns it on insert.
     */
    constructor(taskScreen: TaskScreen, serviceGroup: ServiceGroup, serviceType: ServiceType) {
        this.serviceGroup = serviceGroup
        this.taskScreen = taskScreen
        this.serviceType = serviceType
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other == null || javaClass != other.javaClass) return false

        val that = other as ServiceTypeInfo?

        return if (serviceGroup != that!!.serviceGroup) false else if (serviceType != that.serviceType) false else taskScreen == that.taskScreen

    }

    /**
     * All three links must be non-null or this throws; e.g. hashes 1, 2, 3 give (1*31+2)*31+3 =
     * 1026.
     */
    override fun hashCode(): Int {
        var result = serviceGroup!!.hashCode()
        result = 31 * result + taskScreen!!.hashCode()
        result = 31 * result + serviceType!!.hashCode()
        return result
    }
}

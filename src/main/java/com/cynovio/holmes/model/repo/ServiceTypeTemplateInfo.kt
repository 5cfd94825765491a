/*
 * An ORMLite row that links a service type to a template, with a sequence number stored next to
 * the link. Reading a row loads the full template through foreignAutoRefresh. The service type is
 * not auto-refreshed, so it may only hold its id until it is refreshed. Equality and hashing look
 * only at the linked pair, so the id and the sequence never affect either.
 */
package com.cynovio.holmes.model.repo

import com.j256.ormlite.field.DatabaseField
import com.j256.ormlite.table.DatabaseTable

@DatabaseTable(tableName = "serviceTypeTemplateInfo")
class ServiceTypeTemplateInfo {
    constructor()

    constructor(serviceType: ServiceType, template: TemplateInfo, sequence: Int) {
        this.serviceType = serviceType
        this.template = template
        this.sequence = sequence
    }

    @DatabaseField(generatedId = true)
    var id: Int = 0

    @DatabaseField(columnName = "serviceTypeId", foreign = true)
    var serviceType: ServiceType? = null

    @DatabaseField(columnName = "templateInfoId", foreign = true, foreignAutoRefresh = true)
    var template: TemplateInfo? = null

    @DatabaseField
    var sequence: Int = 0

    /**
     * Both references must be set before hashing, because each !! throws on null. This keeps
     * hashCode consistent with equals, which compares the same two fields.
     */
    override fun hashCode(): Int {
        var result = this.serviceType!!.hashCode()
        result = 31 * result + this.template!!.hashCode()
        return result
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other == null || javaClass != other.javaClass) return false

        other as ServiceTypeTemplateInfo

        if (serviceType != other.serviceType) return false
        return if (template != other.template) false else true

    }
}

/*
 * ServiceType data access keyed by String, adding a bulk replace and queries by id set, service
 * group, name or parameter map.
 */
package com.cynovio.holmes.dao

import com.cynovio.holmes.model.repo.ServiceType

import java.sql.SQLException

/**
 *
 *
 * ServiceTypeDao for repository ServiceType
 */
interface ServiceTypeDao : DaoTemplate<ServiceType, String> {
    @Throws(SQLException::class)
    fun replaceAll(servicetypeList: List<ServiceType>)
    @Throws(SQLException::class)
    fun findByIds(ids: Set<String>): List<ServiceType>
    @Throws(SQLException::class)
    fun findByServiceGroup(serviceGroupId: String): List<ServiceType>
    @Throws(SQLException::class)
    fun findByName(serviceName: String): List<ServiceType>
    /**
     * Overloads the inherited find(id: ID) with a String map and returns a list rather than one
     * nullable item.
     */
    @Throws(SQLException::class)
    fun find(params: Map<String, String>): List<ServiceType>
}

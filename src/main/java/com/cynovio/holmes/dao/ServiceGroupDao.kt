/*
 * ServiceGroup data access keyed by String, adding a replacement of the whole list.
 */
package com.cynovio.holmes.dao

import com.cynovio.holmes.model.repo.ServiceGroup

import java.sql.SQLException

interface ServiceGroupDao : DaoTemplate<ServiceGroup, String> {
    @Throws(SQLException::class)
    fun replaceAll(serviceGroups: List<ServiceGroup>)
}

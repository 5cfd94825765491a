/*
 * Declares data access for ServiceTypeTemplateInfo rows with Int keys, adding lookup and deletion
 * by the String service type id on top of the shared DaoTemplate operations.
 */
package com.cynovio.holmes.dao

import com.cynovio.holmes.model.repo.ServiceTypeTemplateInfo
import java.sql.SQLException

interface ServiceTypeTemplateInfoDao : DaoTemplate<ServiceTypeTemplateInfo, Int> {
    @Throws(SQLException::class)
    fun findByServiceTypeId(serviceTypedId: String): List<ServiceTypeTemplateInfo>
    @Throws(SQLException::class)
    fun deleteByServiceTypeId(serviceTypeId: String)
    /**
     * Takes a whole ServiceTypeTemplateInfo as the search input; the nullable result means callers
     * must handle no match.
     */
    @Throws(SQLException::class)
    fun findByServiceTypeTemplateInfo(serviceTypeTemplateInfo: ServiceTypeTemplateInfo): ServiceTypeTemplateInfo?
}

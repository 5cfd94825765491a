/*
 * Stores the link rows that join a service type to a template, each with a sequence number. save
 * writes a link only when no row for the same service type and template pair exists.
 * deleteByServiceTypeId looks up a type's links by "serviceTypeId" and deletes them one at a time.
 */
package com.cynovio.holmes.dao.ormlite

import com.cynovio.holmes.dao.DataNotFoundException
import com.cynovio.holmes.dao.ServiceTypeTemplateInfoDao
import com.cynovio.holmes.model.repo.ServiceTypeTemplateInfo
import com.j256.ormlite.dao.Dao
import org.apache.commons.lang3.NotImplementedException

class ServiceTypeTemplateInfoOrmLiteDao(private val serviceTypeTemplateInfoDao: Dao<ServiceTypeTemplateInfo, Int>) :
    ServiceTypeTemplateInfoDao {

    @Throws(DataNotFoundException::class)
    override fun get(id: Int): ServiceTypeTemplateInfo {
        throw NotImplementedException("Method not yet implemented")
    }

    override fun find(id: Int): ServiceTypeTemplateInfo? {
        throw NotImplementedException("Method not yet implemented")
    }

    override fun findAll(): MutableList<ServiceTypeTemplateInfo> {
        throw NotImplementedException("Method not yet implemented")
    }

    override fun save(src: ServiceTypeTemplateInfo) {
        // Once a pair is stored, saving it again writes nothing, so a changed sequence is not
        // written.
        if (findByServiceTypeTemplateInfo(src) == null) {
            serviceTypeTemplateInfoDao.createOrUpdate(src)
        }
    }

    override fun save(src: List<ServiceTypeTemplateInfo>) {
        throw NotImplementedException("Method not yet implemented")
    }

    override fun delete(src: ServiceTypeTemplateInfo): Int {
        throw NotImplementedException("Method not yet implemented")
    }

    override fun deleteByServiceTypeId(serviceTypeId: String) {
        // If the type has no links, the loop does nothing.
        for (template in findByServiceTypeId(serviceTypeId)) {
            serviceTypeTemplateInfoDao.delete(template)
        }
    }

    override fun create(src: ServiceTypeTemplateInfo) {
        throw NotImplementedException("Method not yet implemented")
    }

    override fun findByServiceTypeId(serviceTypedId: String): List<ServiceTypeTemplateInfo> {
        return serviceTypeTemplateInfoDao.queryBuilder().where().eq("serviceTypeId", serviceTypedId).query()
    }

    /**
     * Matches on both "serviceTypeId" and "templateInfoId". A null serviceType throws
     * NullPointerException, and a null template compares the id to null.
     */
    override fun findByServiceTypeTemplateInfo(serviceTypeTemplateInfo: ServiceTypeTemplateInfo): ServiceTypeTemplateInfo? {
        return serviceTypeTemplateInfoDao.queryBuilder()
            .where().eq("serviceTypeId", serviceTypeTemplateInfo.serviceType!!.id).and()
            .eq("templateInfoId", serviceTypeTemplateInfo.template?.id).queryForFirst()
    }

}

/*
 * Stores, deletes and queries TemplateInfo rows through an injected ORMLite Dao with String ids.
 * Saving upserts, deleting works on one object or a whole collection, and the date lookup runs an
 * aggregate query instead of loading objects.
 */
package com.cynovio.holmes.dao.ormlite

import com.cynovio.holmes.dao.TemplateInfoDao
import com.cynovio.holmes.model.repo.TemplateInfo
import com.j256.ormlite.dao.Dao
import org.apache.commons.lang3.NotImplementedException

class TemplateInfoOrmLiteDao constructor(private val templateInfoDao : Dao<TemplateInfo, String>) : TemplateInfoDao {
    override fun save(src: TemplateInfo) {
        templateInfoDao.createOrUpdate(src)
    }

    override fun delete(src: TemplateInfo): Int {

        return templateInfoDao.delete(src)
    }

    // Most recent lastModifiedDate among the given ids
    override fun findLatestModifiedDate(templateInfoIds: List<String>): String? {
        // Builds SELECT MAX(lastModifiedDate) with WHERE id IN (ids) and runs it raw; the answer
        // is the first column of the first row, and it is null when no id matches because MAX over
        // no rows yields SQL NULL.
        val queryBuilder = templateInfoDao.queryBuilder()
        queryBuilder.selectRaw("MAX(lastModifiedDate)")
        queryBuilder.where().`in`("id", templateInfoIds)
        return  templateInfoDao.queryRaw(queryBuilder.prepareStatementString()).firstResult[0]
    }

    override fun delete(templateInfos: Collection<TemplateInfo>) {
        // One call removes every object in the collection, and the count of deleted rows is
        // discarded.
        templateInfoDao.delete(templateInfos)
    }

    override fun get(id: String): TemplateInfo {
        throw NotImplementedException("Method not yet implemented")
    }
    override fun find(id: String): TemplateInfo? {
        throw NotImplementedException("Method not yet implemented")
    }

    override fun findAll(): MutableList<TemplateInfo> {
        throw NotImplementedException("Method not yet implemented")
    }

    override fun save(src: List<TemplateInfo>) {
        throw NotImplementedException("Method not yet implemented")
    }

    override fun create(src: TemplateInfo) {
        throw NotImplementedException("Method not yet implemented")
    }
}

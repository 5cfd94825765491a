/*
 * Writes and removes TemplateFieldRefData rows by passing each call straight to the injected
 * ORMLite Dao, which uses String ids, with no added checks or wrapping.
 */
package com.cynovio.holmes.dao.ormlite

import com.cynovio.holmes.dao.TemplateFieldRefDataDao
import com.cynovio.holmes.model.repo.TemplateFieldRefData
import com.j256.ormlite.dao.Dao
import org.apache.commons.lang3.NotImplementedException

class TemplateFieldRefDataOrmLiteDao  constructor(private val templateFieldRefDataDao : Dao<TemplateFieldRefData, String>) :TemplateFieldRefDataDao {

    override fun delete(src: TemplateFieldRefData): Int {
        // Returns the row count ORMLite reports, so 0 means no row with this object's id existed.
        return templateFieldRefDataDao.delete(src)
    }

    override fun save(src: TemplateFieldRefData){
        // createOrUpdate inserts when no row has this id and updates the existing row otherwise,
        // so saving the same object twice leaves one row.
        templateFieldRefDataDao.createOrUpdate(src)
    }

    override fun get(id: String): TemplateFieldRefData {
        throw NotImplementedException("Method not yet implemented")
    }
    override fun find(id: String): TemplateFieldRefData? {
        throw NotImplementedException("Method not yet implemented")
    }

    override fun findAll(): MutableList<TemplateFieldRefData> {
        throw NotImplementedException("Method not yet implemented")
    }

    override fun save(src: List<TemplateFieldRefData>) {
        throw NotImplementedException("Method not yet implemented")
    }

    override fun create(src: TemplateFieldRefData) {
        throw NotImplementedException("Method not yet implemented")
    }
}

/*
 * Holds a template DAO that is fetched from the shared daoFactory on first request and then cached
 * in a field for reuse.
 */
package com.cynovio.holmes.service

import com.cynovio.holmes.dao.TemplateDao

@Deprecated("")
class TemplateService : HolmesService() {
    private var templateDao: TemplateDao? = null
    private fun getTemplateDao(): TemplateDao {
        if (templateDao == null) {
            templateDao = daoFactory?.templateDao
        }
        return templateDao!!
    }

    companion object {
        private val TAG = TemplateService::class.java.simpleName
    }
}

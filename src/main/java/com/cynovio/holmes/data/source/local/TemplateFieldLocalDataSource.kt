/*
 * Loads template fields for a list of template ids from TemplateFieldDao and returns only those
 * that carry refData, with DAO errors going to onFailure.
 */
package com.cynovio.holmes.data.source.local

import com.cynovio.holmes.commons.data.source.LoadDataCallback
import com.cynovio.holmes.dao.TemplateFieldDao
import com.cynovio.holmes.data.source.TemplateFieldDataSource
import com.cynovio.holmes.model.repo.TemplateField

import java.util.ArrayList

/**
 * Concrete implementation to handle loading the data from a local data source
 */
class TemplateFieldLocalDataSource(private val templateFieldDao: TemplateFieldDao) : TemplateFieldDataSource {

    override fun findTemplateFields(templateIds: List<String>, callback: LoadDataCallback<List<TemplateField>>) {
        try {
            val templateFields = ArrayList<TemplateField>()
            // The DAO's order is kept. For example, if five fields come back and two have null
            // refData, the callback receives the other three.
            for (f in templateFieldDao.find(templateIds)) {
                if (f.refData != null) {
                    templateFields.add(f)
                }
            }
            callback.onSuccess(templateFields)
        } catch (e: Exception) {
            callback.onFailure(e)
        }

    }
}

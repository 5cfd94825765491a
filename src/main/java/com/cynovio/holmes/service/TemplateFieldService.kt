/*
 * Looks up the reference data of a form field's template field through a template field DAO that
 * is fetched once from daoFactory and then cached. Lookup failures are logged rather than thrown.
 */
package com.cynovio.holmes.service

import com.cynovio.holmes.commons.logs.Logger
import com.cynovio.holmes.dao.TemplateFieldDao
import com.cynovio.holmes.model.repo.FormField
import com.cynovio.holmes.model.repo.TemplateFieldRefData
import java.sql.SQLException

@Deprecated("")
class TemplateFieldService : HolmesService() {
    private var templateFieldDao: TemplateFieldDao? = null
    /**
     * Returns null when the field has no templateFieldId (a warning is logged), when no template
     * field or refData is found, or when the query throws SQLException (an error is logged).
     */
    fun getTemplateFieldRefData(formField: FormField): TemplateFieldRefData? {
        var refData: TemplateFieldRefData? = null
        try {
            if (formField.templateFieldId == null) {
                Logger.w(TAG, "templateFieldId of field with id: " + formField.id + " is null.")
                return null
            }
            val templateField = getTemplateFieldDao().find(formField.templateFieldId!!)
            if (templateField?.refData != null) {
                refData = templateField.refData
            }
        } catch (e: SQLException) {
            Logger.e(TAG, "Getting templateField.", e)
        }
        return refData
    }

    private fun getTemplateFieldDao(): TemplateFieldDao {
        if (templateFieldDao == null) {
            templateFieldDao = daoFactory?.templateFieldDao
        }
        return templateFieldDao!!
    }

    companion object {
        private val TAG = TemplateFieldService::class.java.simpleName
    }
}

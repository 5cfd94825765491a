/*
 * Persists TemplateField rows through an ORMLite Dao keyed by String, together with each field's
 * refData, which goes to a separate TemplateFieldRefDataDao. save writes the refData before
 * inserting the field and logs how long the whole step took. delete removes the refData before the
 * field.
 */
package com.cynovio.holmes.dao.ormlite

import com.cynovio.holmes.commons.logs.DurationCalculator
import com.cynovio.holmes.commons.logs.Logger
import com.cynovio.holmes.dao.TemplateFieldDao
import com.cynovio.holmes.dao.TemplateFieldRefDataDao
import com.cynovio.holmes.model.repo.TemplateField
import com.j256.ormlite.dao.Dao
import org.apache.commons.lang3.NotImplementedException

class TemplateFieldOrmLiteDao(private val templateFieldDao: Dao<TemplateField, String>, private val templateFieldRefDataDao : TemplateFieldRefDataDao) : TemplateFieldDao {

    companion object {
        val TAG: String = TemplateFieldOrmLiteDao::class.java.simpleName
    }

    override fun get(id: String): TemplateField
            = throw NotImplementedException("Method not yet implemented")

    override fun find(id: String): TemplateField?
            = templateFieldDao.queryForId(id)

    /**
     * Loads every field whose id is in the list with a single IN query; ids with no matching row
     * are simply absent from the result.
     */
    override fun find(ids: List<String>): List<TemplateField>
        = templateFieldDao.queryBuilder().where().`in`("id", ids).query()

    override fun findAll(): MutableList<TemplateField>
            = throw NotImplementedException("Method not yet implemented")

    override fun save(src: TemplateField) {
        Logger.d(TAG, "Saving template field [${src.label}|${src.id}]")
        val durationCalculator = DurationCalculator().start()

        src.objectToString()
        if(src.refData != null) {
            templateFieldRefDataDao.save(src.refData!!)
            src.refData = src.refData
        }

        // create only inserts, so unlike createOrUpdate it does not update a row that already has
        // this id.
        templateFieldDao.create((src))

        Logger.d(TAG, "Done template field [${src.label}|${src.id}], duration ${durationCalculator.end().formattedTime}")
    }

    override fun save(src: List<TemplateField>)
            = throw NotImplementedException("Method not yet implemented")

    override fun create(src: TemplateField)
            = throw NotImplementedException("Method not yet implemented")

    override fun delete(src: TemplateField): Int {
        if (src.refData != null) {
            templateFieldRefDataDao.delete(src.refData!!)
        }
        // The returned count covers only the template field rows, not the refData deletion above.
        return templateFieldDao.delete(src)
    }
}

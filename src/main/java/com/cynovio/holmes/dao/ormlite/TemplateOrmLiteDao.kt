/*
 * Persists Template rows together with their child fields, using an ORMLite Dao for templates and
 * a TemplateFieldDao for the fields. Saving creates the template first, then points each field
 * back at it and saves that field. Deleting runs in the reverse order, fields first. callBatchTask
 * lets a caller group several such calls into one ORMLite batch.
 */
package com.cynovio.holmes.dao.ormlite

import com.cynovio.holmes.dao.TemplateDao
import com.cynovio.holmes.dao.TemplateFieldDao
import com.cynovio.holmes.model.repo.Template
import com.j256.ormlite.dao.Dao
import org.apache.commons.lang3.NotImplementedException
import java.sql.SQLException
import java.util.concurrent.Callable

class TemplateOrmLiteDao constructor(private val templateDao: Dao<Template, String>, private val templateFieldDao: TemplateFieldDao) : TemplateDao {
    // Most recent lastModifiedDate among the given ids
    override fun findLatestModifiedDate(templateInfoIds: List<String>): String? {
        val queryBuilder = templateDao.queryBuilder()
        queryBuilder.selectRaw("MAX(lastModifiedDate)")
        queryBuilder.where().`in`("id", templateInfoIds)
        return  templateDao.queryRaw(queryBuilder.prepareStatementString()).firstResult[0]
    }

    @Throws(SQLException::class)
    override fun delete(template: Template): Int {
        // Child fields are deleted before the template so no field row is left pointing at a
        // removed template; a null or empty list skips this step.
        val fields = template.fields
        if (fields != null && !fields.isEmpty()) {
            fields.forEach {
                templateFieldDao.delete(it)
            }
        }
        // The returned count covers the template row only, not the deleted fields.
        return templateDao.delete(template)
    }

    override fun findAll(templateIds: List<String>): List<Template> {
        // Ids with no matching row are skipped, so the result can be shorter than the input.
        return templateDao.queryBuilder().where().`in`("id",templateIds).query()
    }


    override fun callBatchTask(batchTasks: () -> Unit){
        templateDao.callBatchTasks(Callable {
            batchTasks()
        })
    }


    @Throws(SQLException::class)

    override fun save(src: Template) {
        val fields = src.fields
        // When fields is null nothing is written, not even the template; an empty list still
        // creates the template.
        if (fields != null) {
            templateDao.create(src)
            fields.forEach {
                // Setting the back-reference before each save makes the field row carry this
                // template's id.
                it.template = src
                templateFieldDao.save(it)
            }
        }
    }

    override fun get(id: String): Template {
        throw NotImplementedException("Method not yet implemented")
    }
    override fun find(id: String): Template? {
        return templateDao.queryBuilder().where().eq("id", id).queryForFirst()
    }


    override fun findAll(): MutableList<Template> {
       return templateDao.queryForAll()
    }

    override fun save(src: List<Template>) {
        throw NotImplementedException("Method not yet implemented")
    }

    override fun create(src: Template) {
        throw NotImplementedException("Method not yet implemented")
    }

    companion object {
        val TAG = "TemplateOrmLiteDao"
    }
}

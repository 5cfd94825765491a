/*
 * Keeps service types in an ORMLite table, along with their links to templates and their task
 * display settings. save first deletes the stored type, its template links and its templates. It
 * then writes the display fields, inserts the row and saves each template and link, all inside one
 * callBatchTasks block. replaceAll deletes the tasks and rows of every stored type missing from
 * the new list, then saves the whole list again. The two template DAOs are only used by save and
 * delete.
 */
package com.cynovio.holmes.dao.ormlite

import android.text.TextUtils
import com.cynovio.holmes.commons.util.GsonUtil
import com.cynovio.holmes.commons.util.collection.CollectionUtil
import com.cynovio.holmes.commons.util.collection.Transformer
import com.cynovio.holmes.dao.DataNotFoundException
import com.cynovio.holmes.dao.ServiceTypeDao
import com.cynovio.holmes.dao.ServiceTypeTemplateInfoDao
import com.cynovio.holmes.dao.TaskDao
import com.cynovio.holmes.dao.TemplateInfoDao
import com.cynovio.holmes.model.repo.ServiceType
import com.cynovio.holmes.model.repo.ServiceTypeTemplateInfo
import com.cynovio.holmes.model.repo.TemplateInfo
import com.j256.ormlite.dao.Dao
import com.j256.ormlite.stmt.SelectArg
import java.sql.SQLException

class ServiceTypeOrmLiteDao(private val serviceTypeDao: Dao<ServiceType, String>, private val templateInfoDao: TemplateInfoDao, private val  serviceTypeTemplateInfoDao: ServiceTypeTemplateInfoDao, private val taskDao: TaskDao) :
    ServiceTypeDao {

    override fun findAll(): List<ServiceType> {
        return serviceTypeDao.queryForAll()
    }

    override fun findByServiceGroup(serviceGroupId: String): List<ServiceType> {
        // Builds a single-entry equality filter on "groupId" and passes it to find(params).
        return find(HashMap<String, String>().apply {
            put("groupId" , serviceGroupId)
        })
    }

    override fun findByIds(ids: Set<String>): List<ServiceType> {
        return serviceTypeDao.queryBuilder().where().`in`("id", ids).query()
    }

    /**
     * Each map entry adds an eq clause to the same Where, and the query runs with all of them.
     */
    override fun find(params: Map<String, String>): List<ServiceType> {
        val where = serviceTypeDao.queryBuilder().where()
        for ((k, v) in params) {
            where.eq(k, v)
        }
        return where.query()
    }

    /**
     * The name is bound through a SelectArg, so it is sent as a query parameter and never joined
     * into the SQL text.
     */
    override fun findByName(serviceName: String): List<ServiceType> {
        val queryBuilder = serviceTypeDao.queryBuilder()
        val arg = SelectArg()
        val like = queryBuilder.where().like("name", arg)
        val prepare = like.prepare()
        // The value is set after prepare and is read when the query runs; wrapping it in % makes
        // this a substring match, so "gas" matches "Gas Leak".
        arg.setValue("%$serviceName%")

        return serviceTypeDao.query(prepare)
    }

    /**
     * Same as find(id), but a missing row throws DataNotFoundException instead of returning null.
     */
    override operator fun get(id: String): ServiceType {
        return find(id)
                ?: throw DataNotFoundException("No Service Type with ID '" + id + "' is found")
    }

    override fun find(id: String): ServiceType? {
        return serviceTypeDao.queryForId(id)
    }

    @Throws(SQLException::class)
    override fun save(src: ServiceType) {
        try {
            // The block runs as one ORMLite batch, and any exception thrown inside it is rethrown
            // below as an SQLException that keeps only the message.
            serviceTypeDao.callBatchTasks { ->
                delete(src)

                // References are sorted before use, so both JSON lists follow that sorted order.
                if (src.mobileAndMaps != null && (src.mobileAndMaps?.size ?: 0) > 0) {
                    src.mobileAndMaps?.also {
                        it.sort()
                        val separatorList = ArrayList<String>(it.size)
                        val fieldList = ArrayList<String>(it.size)

                        for (i in 0 until it.size) {
                            val reference = it[i]
                            var separator = reference.separator
                            // Only references with a non-empty separator count, and a null field
                            // adds no entry, so fieldList can be shorter than separatorList.
                            if (!TextUtils.isEmpty(separator)) {
                                if (reference.field != null) {
                                    fieldList.add(reference.field!!)
                                }
                                // A return-arrow separator stands for a line break
                                if ('↵' == separator!!.toCharArray()[0]) {
                                    // The whole separator is replaced, not just its first
                                    // character: both "↵" and "↵x" become "\n".
                                    separator = "\n"
                                }
                                separatorList.add(separator)

                            }
                        }

                        src.taskDisplayReferenceFieldIdsString = GsonUtil.toJson(fieldList)
                        src.taskDisplayReferenceSeparatorsString = GsonUtil.toJson(separatorList)
                    }
                }


                serviceTypeDao.create(src)

                val templates = src.templates

                if (templates != null) {
                    for (serviceTypeTemplateInfo in templates) {
                        val template = serviceTypeTemplateInfo.template
                        if (template != null) {
                            templateInfoDao.save(template)
                            // A fresh link is built from src, the template and the entry's
                            // sequence.
                            serviceTypeTemplateInfoDao.save(ServiceTypeTemplateInfo(src, template, serviceTypeTemplateInfo.sequence))
                        }
                    }
                }

                return@callBatchTasks null
            }
        } catch (e: Exception) {
            throw SQLException(e.message)
        }
    }

    @Throws(SQLException::class)
    override fun save(src: List<ServiceType>) {
        for (type in src) {
            save(type)
        }
    }

    /**
     * Returns 0 and deletes nothing when no row has this id.
     */
    override fun delete(serviceType: ServiceType): Int {
        val type = serviceTypeDao.queryForId(serviceType.id)
        if (type != null) {
            val templateInfoList = ArrayList<TemplateInfo>()
            // The templates to delete come from the passed object, not from the stored row.
            for (serviceTypeTemplateInfo in serviceType.templates.orEmpty()) {
                val templateInfo = serviceTypeTemplateInfo.template
                templateInfo?.also(templateInfoList::add)
            }
            serviceTypeTemplateInfoDao.deleteByServiceTypeId(type.id)
            templateInfoDao.delete(templateInfoList)
            return serviceTypeDao.deleteById(type.id)
        }
        return 0
    }

    override fun replaceAll(servicetypeList: List<ServiceType>) {

        // Holds the ids of every stored type, then drops each id that appears in the new list.
        val oldServiceTypeIds = CollectionUtil.transform(findAll(), ServiceTypeTransformer()).toMutableList()
        for (type in servicetypeList) {
            // For example, stored {A, B, C} and new {B, D} leave [A, C].
            oldServiceTypeIds.remove(type.id)
        }
        if (oldServiceTypeIds.isNotEmpty()) {
            // Tasks of the obsolete types are deleted before the types themselves.
            taskDao.deleteByServiceTypeIds(oldServiceTypeIds)
        }
        for (oldServiceTypeId in oldServiceTypeIds) {
            serviceTypeDao.deleteById(oldServiceTypeId)
        }
        // Each new type goes through save, which deletes and recreates it, so B is rewritten and D
        // is inserted.
        save(servicetypeList)
    }

    private inner class ServiceTypeTransformer : Transformer<String, ServiceType> {
        override fun transform(src: ServiceType): String? {
            return src.id
        }
    }

    @Throws(SQLException::class)
    override fun create(src: ServiceType) {
        // A plain insert that skips save's delete, display field and template handling.
        serviceTypeDao.create(src)
    }
}

/*
 * Serves templates and service-type template info from two DAOs, reporting through
 * LoadDataCallback. Template lists per service type are memoised in a companion LruCache shared by
 * every instance. The first findTemplates(serviceTypeId) call resolves ids via
 * findTemplateInfoIds, loads the templates, gives their nested settings lists fresh ArrayLists and
 * caches the result. Save and delete write only to the DAO and leave the cache as it is, so
 * clearServiceTypeTemplateCache must be called to drop stale entries. Batch saves and deletes run
 * inside templateDao.callBatchTask.
 */
package com.cynovio.holmes.data.source.local

import android.util.LruCache

import com.cynovio.holmes.commons.data.source.LoadDataCallback
import com.cynovio.holmes.commons.logs.DurationCalculator
import com.cynovio.holmes.commons.logs.Logger
import com.cynovio.holmes.dao.ServiceTypeTemplateInfoDao
import com.cynovio.holmes.dao.TemplateDao
import com.cynovio.holmes.data.source.TemplateDataSource
import com.cynovio.holmes.model.repo.ServiceTypeTemplateInfo
import com.cynovio.holmes.model.repo.Template

import java.util.ArrayList

/**
 * Concrete implementation to handle loading the data from a local data source
 * This class manages an in memory cache of templates for each service type.
 */
class TemplateLocalDataSource(private val templateDao: TemplateDao, private val serviceTypeTemplateInfoDao: ServiceTypeTemplateInfoDao) : TemplateDataSource {

    override fun findTemplate(id: String, callback: LoadDataCallback<Template>) {
        try {
            callback.onSuccess(templateDao.find(id))
        } catch (e: Exception) {
            callback.onFailure(e)
        }

    }

    override fun findTemplates(ids: List<String>, callback: LoadDataCallback<List<Template>>) {
        try {
            callback.onSuccess(templateDao.findAll(ids))
        } catch (e: Exception) {
            callback.onFailure(e)
        }

    }

    override fun findAll(callback: LoadDataCallback<List<Template>>) {
        try {
            callback.onSuccess(templateDao.findAll())
        } catch (e: Exception) {
            callback.onFailure(e)
        }

    }

    override fun findTemplates(serviceTypeId: String, callback: LoadDataCallback<List<Template>>) {
        try {
            // LruCache returns null on a miss; a hit also marks the entry as recently used.
            var templates: List<Template>? = serviceTypesTemplatesCache[serviceTypeId]
            if (templates == null) {
                templates = templateDao.findAll(findTemplateInfoIds(serviceTypeId))
                // -- force a copy of the lists
                for (template in templates) {
                    if (template.fields != null) {
                        for (field in template.fields!!) {
                            if (field.screenSettings != null) {
                                // Replaces the field's screenSettings with a new ArrayList holding
                                // the same elements, so the field no longer shares the list object
                                // it was loaded with. The settings themselves are not copied.
                                field.screenSettings = ArrayList(field.screenSettings)
                                for (screenSetting in field.screenSettings!!) {
                                    if (screenSetting.groupSettings != null) {
                                        // Only groupSettings is copied at this depth, again as a
                                        // shallow list copy.
                                        screenSetting.groupSettings = ArrayList(screenSetting.groupSettings)
                                    }
                                }
                            }
                        }
                    }
                }
                // The copied templates are cached, and even an empty result is stored, so later
                // calls skip the DAO. A hit returns this same list instance, so changes a caller
                // makes are seen by every later caller.
                serviceTypesTemplatesCache.put(serviceTypeId, templates)
                callback.onSuccess(templates)
            } else {
                callback.onSuccess(templates)
            }
        } catch (e: Exception) {
            callback.onFailure(e)
        }

    }

    override fun findServiceTypeTemplateInfoByServiceTypeId(serviceTypeId: String, callback: LoadDataCallback<List<ServiceTypeTemplateInfo>>) {
        try {
            callback.onSuccess(serviceTypeTemplateInfoDao.findByServiceTypeId(serviceTypeId))
        } catch (e: Exception) {
            callback.onFailure(e)
        }

    }

    /**
     * Keeps only infos whose template and template id are both non-null, then maps them to ids in
     * DAO order. For example, three infos with one null template yield two ids.
     */
    private fun findTemplateInfoIds(serviceTypeId: String): List<String> {
        val serviceTypeTemplateInfos = ArrayList<ServiceTypeTemplateInfo>()
        for (o in serviceTypeTemplateInfoDao.findByServiceTypeId(serviceTypeId)) {
            if (o.template?.id != null) {
                serviceTypeTemplateInfos.add(o)
            }
        }
        val ids = ArrayList<String>(serviceTypeTemplateInfos.size)
        for (t in serviceTypeTemplateInfos) {
            // Every entry left in the list passed the non-null id check above.
            ids.add(t.template?.id!!)
        }
        return ids
    }

    override fun deleteTemplate(template: Template, callback: LoadDataCallback<Void>) {
        try {
            templateDao.delete(template)
            callback.onSuccess(null)
        } catch (e: Exception) {
            callback.onFailure(e)
        }

    }

    override fun deleteTemplates(templates: List<Template>, callback: LoadDataCallback<Void>) {
        try {
            // Deletes templates one at a time inside the batch task, and a failure does not stop
            // the loop. The callback is invoked from inside the batch block, after all deletes
            // have been tried.
            templateDao.callBatchTask {
                var error: Exception? = null
                for (template in templates) {
                    try {
                        templateDao.delete(template)
                    } catch (e: Exception) {
                        error = e
                    }

                }
                // Only the last exception survives. If the second and fourth of five deletes fail,
                // onFailure receives the fourth's exception and the first failure is lost.
                if (error != null) {
                    callback.onFailure(error)
                } else {
                    callback.onSuccess(null)
                }
            }
        } catch (e: Exception) {
            // Receives whatever callBatchTask itself throws.
            callback.onFailure(e)
        }

    }

    override fun saveTemplate(template: Template, callback: LoadDataCallback<Void>) {
        try {
            templateDao.save(template)
            callback.onSuccess(null)
        } catch (e: Exception) {
            callback.onFailure(e)
        }

    }

    override fun saveTemplates(templates: List<Template>, callback: LoadDataCallback<Void>) {
        try {
            // Same pattern as deleteTemplates: every template is attempted, and only the last
            // error is reported, from inside the batch.
            templateDao.callBatchTask {
                var error: Exception? = null
                for (template in templates) {
                    try {
                        Logger.i(TAG, "Saving template " + template.title + " with " + template.fields?.size + " fields")
                        // Times each save so the log line after it reports that template's
                        // duration. A template with null fields logs "null" as its field count.
                        val duration = DurationCalculator().start()
                        templateDao.save(template)
                        Logger.i(TAG, "Saved template " + template.title + " with " + template.fields?.size +
                                " fields, duration " + duration.end().formattedTime)
                    } catch (e: Exception) {
                        error = e
                    }

                }
                if (error != null) {
                    callback.onFailure(error)
                } else {
                    callback.onSuccess(null)
                }
            }
        } catch (e: Exception) {
            callback.onFailure(e)
        }

    }

    companion object {
        /** tag string to use for logging  */
        val TAG = "TemplateLocalDataSource"

        /** cache of where key=serviceTypeId and value=List<Template> */
        var serviceTypesTemplatesCache = LruCache<String, List<Template>>(99)

        /** clear the in memory cache  */
        fun clearServiceTypeTemplateCache() {
            // Empties the cache, so the next findTemplates(serviceTypeId) call for each service
            // type reloads from the DAO.
            serviceTypesTemplatesCache.evictAll()
        }
    }
}

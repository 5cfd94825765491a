/*
 * Declares asynchronous lookup, save and delete operations for templates, plus per-service-type
 * template info, all reporting through a LoadDataCallback.
 */
package com.cynovio.holmes.data.source

import com.cynovio.holmes.commons.data.source.LoadDataCallback
import com.cynovio.holmes.model.repo.ServiceTypeTemplateInfo
import com.cynovio.holmes.model.repo.Template

interface TemplateDataSource {

    fun findTemplate(id: String, callback: LoadDataCallback<Template>)

    /**
     * Overloaded with the next method: a single String picks lookup by service type id, a
     * List<String> picks lookup by template ids.
     */
    fun findTemplates(serviceTypeId: String, callback: LoadDataCallback<List<Template>>)

    fun findTemplates(ids: List<String>, callback: LoadDataCallback<List<Template>>)

    fun findAll(callback: LoadDataCallback<List<Template>>)

    fun saveTemplate(template: Template, callback: LoadDataCallback<Void>)

    fun saveTemplates(templates: List<Template>, callback: LoadDataCallback<Void>)

    fun deleteTemplate(template: Template, callback: LoadDataCallback<Void>)

    fun deleteTemplates(templates: List<Template>, callback: LoadDataCallback<Void>)

    /**
     * Answers with a list of info entries for one service type id.
     */
    fun findServiceTypeTemplateInfoByServiceTypeId(
        serviceTypeId: String,
        callback: LoadDataCallback<List<ServiceTypeTemplateInfo>>
    )

}

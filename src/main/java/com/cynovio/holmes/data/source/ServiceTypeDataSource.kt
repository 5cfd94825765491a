/*
 * Declares callback-based lookups of service types by one id, by a set of ids, by service group
 * with string filters or all at once, plus replacing the stored list.
 */
package com.cynovio.holmes.data.source

import com.cynovio.holmes.commons.data.source.LoadDataCallback
import com.cynovio.holmes.model.repo.ServiceType

interface ServiceTypeDataSource {
    fun findById(id: String, callback: LoadDataCallback<ServiceType>)

    fun findByIds(ids: Set<String>, callback: LoadDataCallback<List<ServiceType>>)

    fun findAllServiceTypes(callback: LoadDataCallback<List<ServiceType>>)

    fun replaceAll(serviceTypes: List<ServiceType>, callback: LoadDataCallback<Void>)

    fun findServiceTypesByServiceGroup(serviceGroup: String, filters: List<String>, callback: LoadDataCallback<List<ServiceType>>)
}

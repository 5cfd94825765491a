/*
 * Adapts a possibly null ServiceTypeDao to the callback-style ServiceTypeDataSource. Each method
 * runs its query on the calling thread and reports through onSuccess or onFailure before
 * returning.
 */
package com.cynovio.holmes.data.source.local

import com.cynovio.holmes.commons.data.source.LoadDataCallback
import com.cynovio.holmes.dao.ServiceTypeDao
import com.cynovio.holmes.data.source.ServiceTypeDataSource
import com.cynovio.holmes.model.repo.ServiceType
import java.sql.SQLException

class ServiceTypeLocalDataSource(private val serviceTypeDao: ServiceTypeDao?) : ServiceTypeDataSource {

    private val TAG = ServiceTypeDataSource::class.java.getName()

    override fun findById(id: String, callback: LoadDataCallback<ServiceType>) {
        try {
            // When serviceTypeDao is null, the safe call yields null and onSuccess still receives
            // null rather than onFailure reporting an error; the same holds for every query below.
            callback.onSuccess(serviceTypeDao?.find(id))
        } catch (e: SQLException) {
            callback.onFailure(e)
        }

    }

    override fun findByIds(ids: Set<String>, callback: LoadDataCallback<List<ServiceType>>) {
        try {
            callback.onSuccess(serviceTypeDao?.findByIds(ids))
        } catch (e: SQLException) {
            callback.onFailure(e)
        }

    }

    override fun findAllServiceTypes(callback: LoadDataCallback<List<ServiceType>>) {
        try {
            callback.onSuccess(serviceTypeDao?.findAll())
        } catch (e: SQLException) {
            callback.onFailure(e)
        }

    }

    override fun findServiceTypesByServiceGroup(serviceGroup: String, filters: List<String>, callback: LoadDataCallback<List<ServiceType>>) {
        try {
            callback.onSuccess(serviceTypeDao?.findByServiceGroup(serviceGroup))
        } catch (e: SQLException) {
            callback.onFailure(e)
        }

    }

    override fun replaceAll(serviceTypes: List<ServiceType>, callback: LoadDataCallback<Void>) {
        try {
            serviceTypeDao?.replaceAll(serviceTypes)
            // Void carries no value, so completion is signalled with null; with a null dao this is
            // reached without anything being written.
            callback.onSuccess(null)
        } catch (e: Exception) {
            callback.onFailure(e)
        }
    }
}

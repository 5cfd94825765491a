/*
 * Wraps one ServiceTypeDataSource and forwards every lookup and replacement to it with the same
 * arguments and callback, adding no caching, filtering or second source. The private constructor
 * makes getInstance the only way to build one.
 */
package com.cynovio.holmes.data.source

import com.cynovio.holmes.commons.data.source.LoadDataCallback
import com.cynovio.holmes.model.repo.ServiceType

class ServiceTypeRepository private constructor(private val localDataSource: ServiceTypeDataSource) :
    ServiceTypeDataSource {

    override fun findById(id: String, callback: LoadDataCallback<ServiceType>) {
        localDataSource.findById(id, callback)
    }

    override fun findByIds(ids: Set<String>, callback: LoadDataCallback<List<ServiceType>>) {
        localDataSource.findByIds(ids, callback)
    }

    override fun findAllServiceTypes(callback: LoadDataCallback<List<ServiceType>>) {
        localDataSource.findAllServiceTypes(callback)
    }

    override fun replaceAll(serviceTypes: List<ServiceType>, callback: LoadDataCallback<Void>) {
        localDataSource.replaceAll(serviceTypes, callback)
    }

    /**
     * The filters list is passed on as given; how it narrows the group's types is decided by the
     * local source.
     */
    override fun findServiceTypesByServiceGroup(serviceGroup: String, filters: List<String>, callback: LoadDataCallback<List<ServiceType>>) {
        localDataSource.findServiceTypesByServiceGroup(serviceGroup, filters, callback)
    }

    companion object {
        /**
         * Nothing is cached in the companion, so each call returns a distinct instance over the
         * given source.
         */
        fun getInstance(localDataSource: ServiceTypeDataSource): ServiceTypeRepository {
            return ServiceTypeRepository(localDataSource)
        }
    }
}

/*
 * Fronts one ServiceGroupDataSource and forwards both operations to it unchanged, including a
 * possibly null replacement list and the caller's callback.
 */
package com.cynovio.holmes.data.source

import com.cynovio.holmes.commons.data.source.LoadDataCallback
import com.cynovio.holmes.model.repo.ServiceGroup

class ServiceGroupRepository private constructor(private val localDataSource: ServiceGroupDataSource) :
    ServiceGroupDataSource {

    override fun replaceAll(serviceGroups: List<ServiceGroup>?, callback: LoadDataCallback<Void>) {
        localDataSource.replaceAll(serviceGroups, callback)
    }

    override fun findAllServiceGroups(callback: LoadDataCallback<List<ServiceGroup>>) {
        localDataSource.findAllServiceGroups(callback)
    }

    companion object {

        /**
         * Builds a new repository on every call rather than returning a shared one.
         */
        fun getInstance(localDataSource: ServiceGroupDataSource): ServiceGroupRepository {
            return ServiceGroupRepository(localDataSource)
        }
    }

}

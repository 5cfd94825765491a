/*
 * Lists and replaces service groups in local storage through a ServiceGroupDao that may be null.
 * With a null DAO, findAllServiceGroups reports success with null, and replaceAll reports success
 * without writing anything.
 */
package com.cynovio.holmes.data.source.local

import com.cynovio.holmes.commons.data.source.LoadDataCallback
import com.cynovio.holmes.dao.ServiceGroupDao
import com.cynovio.holmes.data.source.ServiceGroupDataSource
import com.cynovio.holmes.model.repo.ServiceGroup
import java.sql.SQLException

class ServiceGroupLocalDataSource(private val serviceGroupDao: ServiceGroupDao?) : ServiceGroupDataSource {


    override fun findAllServiceGroups(callback: LoadDataCallback<List<ServiceGroup>>) {

        try {

            callback.onSuccess(serviceGroupDao?.findAll())

        } catch (e: SQLException) {

            callback.onFailure(e)
        }

    }

    override fun replaceAll(serviceGroups: List<ServiceGroup>?, callback: LoadDataCallback<Void>) {

        try {

            // A null list is treated as nothing to replace and is still reported as success.
            if (serviceGroups != null) {

                serviceGroupDao?.replaceAll(serviceGroups)
            }

            callback.onSuccess(null)
        } catch (e: Exception) {

            callback.onFailure(e)
        }

    }
}

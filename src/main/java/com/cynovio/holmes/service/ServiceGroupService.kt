/*
 * Loads, looks up and replaces ServiceGroup records through serviceGroupDao. Each method catches
 * SQLException, so on failure callers get an empty list, null or nothing rather than an error.
 */
package com.cynovio.holmes.service

import com.cynovio.holmes.commons.logs.Logger
import com.cynovio.holmes.model.repo.ServiceGroup
import java.sql.SQLException
import java.util.Collections

/**
 * Service class to coordinate objects returned and extracted from the database
 *
 */

@Deprecated("")
class ServiceGroupService : HolmesService() {

    val serviceGroups: List<ServiceGroup>
        get() {
            try {
                val serviceGroupDao = daoFactory?.serviceGroupDao
                val serviceGroups = serviceGroupDao?.findAll()
                // Sorts the dao's list in place by ascending sequence, e.g. sequences 3, 1, 2 come
                // back as 1, 2, 3; every read queries again.
                Collections.sort(serviceGroups as MutableList<ServiceGroup>) { serviceGroup1, serviceGroup2 -> serviceGroup1.sequence.compareTo(serviceGroup2.sequence) }
                return serviceGroups!!
            } catch (e: SQLException) {
                Logger.e(TAG, "Error loading service groups", e)
                return emptyList()
            }

        }

    fun getServiceGroup(id: String): ServiceGroup? {
        try {
            val serviceGroupDao = daoFactory?.serviceGroupDao
            return serviceGroupDao?.find(id)
        } catch (e: SQLException) {
            Logger.e(TAG, "Error loading service group " + id, e)
            // Null covers a query error as well as a missing daoFactory.
            return null
        }

    }

    fun replaceAll(serviceGroups: List<ServiceGroup>) {
        try {
            val serviceGroupDao = daoFactory?.serviceGroupDao
            serviceGroupDao?.replaceAll(serviceGroups)
        } catch (e: SQLException) {
            // A failure is only logged, so the caller cannot tell whether the groups were
            // replaced.
            Logger.e(TAG, "Error saving service groups", e)
        }

    }

    companion object {
        private val TAG = "ServiceGroupService"
    }
}

/*
 * Keeps the local service types in step with an incoming list and reads them by id or by service
 * group. replaceAll finds the stored ids that are missing from the incoming list, has
 * TaskDeleteService delete the tasks of those types, and then saves the whole list. The DAO is
 * taken from daoFactory on first use and cached in serviceTypeDao. assembleQueryByServiceGroup
 * reads daoFactory directly and turns one group's service type ids into an SQL IN clause.
 */
package com.cynovio.holmes.service

import com.cynovio.holmes.commons.logs.Logger
import com.cynovio.holmes.commons.util.collection.CollectionUtil
import com.cynovio.holmes.commons.util.collection.Transformer
import com.cynovio.holmes.dao.DataNotFoundException
import com.cynovio.holmes.dao.ServiceTypeDao
import com.cynovio.holmes.model.repo.ServiceType
import java.sql.SQLException

@Deprecated(message = "")
class ServiceTypeService : HolmesService() {

    private val taskDeleteService : TaskDeleteService by lazy { TaskDeleteService() }

    /**
     * Cached DAO. It stays null while daoFactory is null, so the lookup is repeated on each access
     * until a factory is available.
     */
    private var serviceTypeDao : ServiceTypeDao? = null

    /**
     * Fills the cache on first read. It returns null if daoFactory or its serviceTypeDao is null,
     * which makes the !! calls below throw a NullPointerException.
     */
    private val serviceTypeDaoInstance: ServiceTypeDao?
        get() {
            if (serviceTypeDao == null) {
                val daoFactory = daoFactory
                serviceTypeDao = daoFactory?.serviceTypeDao
            }
            return serviceTypeDao
        }



    /**
     * Returns null both when the query fails and when no row matches; each case is only logged, so
     * callers cannot tell them apart.
     */
    fun getServiceTypeById(id: String) : ServiceType? {
        try {
            return serviceTypeDaoInstance!!.get(id)
        } catch (e: SQLException) {
            Logger.e(TAG, "Failed query service type id $id", e)
        } catch (e: DataNotFoundException) {
            Logger.e(TAG, "No ServiceType was found with : $id", e)
        }

        return null
    }


    @Throws(SQLException::class)
    fun replaceAll(serviceTypes: List<ServiceType>) {
        // Starts from every stored id; whatever is left after removing the incoming ids are the
        // types to drop. Example: stored A, B, C with incoming B, D leaves A and C.
        val idsInDb = CollectionUtil.transform(serviceTypeDaoInstance!!.findAll(),
                ServiceTypeTransformer()).toMutableList()

        for (serviceType in serviceTypes) {
            idsInDb.remove(serviceType.id)
        }

        // Tasks of the dropped types are deleted before the save; TaskDeleteService logs an
        // SQLException instead of throwing it, so the save still runs.
        if (idsInDb.isNotEmpty()) {

            taskDeleteService.deleteTasksByServiceTypeIds(idsInDb)
        }

        serviceTypeDaoInstance!!.save(serviceTypes)

        Logger.i(TAG, "Save ServiceTypes, Size : ${serviceTypes.size}")
    }

    /**
     * Transforms a ServiceType into its id.
     */
    private inner class ServiceTypeTransformer : Transformer<String, ServiceType> {
        override fun transform(src : ServiceType): String? {
            return src.id
        }
    }


    @Throws(SQLException::class)
    fun getServiceTypes(groupId: String): List<ServiceType> {
        return serviceTypeDaoInstance!!.findByServiceGroup(groupId)
    }


    /** Query string for service types in service group. Format: serviceTypeId IN ('id1','id2'..)*/
    fun assembleQueryByServiceGroup(serviceGroupId : String) : String {
        val query = StringBuilder()
        try {

            // Skips the cached serviceTypeDaoInstance; a null factory or DAO gives null here, so
            // the builder stays empty and the else branch below applies.
            val serviceTypes = daoFactory?.serviceTypeDao?.findByServiceGroup(serviceGroupId)

            if (serviceTypes != null) {
                for (serviceType in serviceTypes) {
                    query.append("'").append(serviceType.id).append("'").append(",")
                }
            }

            if (query.isNotEmpty()) {
                // Removes the trailing comma
                query.deleteCharAt(query.length - 1)
            } else {
                // To ensure the selection of zero service types returns nothing, makes query now look like serviceTypeId IN ('')
                query.append("''")
            }
        } catch (e : SQLException) {
            Logger.e(TAG, "Error during assembly of query.", e)
        }

        // The prefix and closing bracket are added after either branch. Example: ids a and b give
        // serviceTypeId IN ('a','b').
        return query.insert(0, "serviceTypeId IN (").append(")").toString()
    }

    companion object {
        private val TAG = ServiceTypeService::class.java.simpleName
    }

}

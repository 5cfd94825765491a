/*
 * Looks up tasks through the task DAO, either with a filter statement built by TaskQueryBuilder or
 * by a service type name. DAOs are reached through daoFactory with safe calls on every use, and
 * the ServiceTypeService is created once and reused. search returns tasks whose service type
 * matches the query, with duplicates removed, sorted by TaskNumberComparator so tasks without a
 * number come last.
 */
package com.cynovio.holmes.service

import com.cynovio.holmes.commons.logs.Logger
import com.cynovio.holmes.commons.util.collection.CollectionUtil
import com.cynovio.holmes.commons.util.collection.Transformer
import com.cynovio.holmes.model.repo.ServiceType
import com.cynovio.holmes.model.repo.Task
import com.cynovio.holmes.util.query.TaskQueryBuilder
import com.cynovio.holmes.util.query.TaskQueryBuilder.Companion.AND
import com.cynovio.holmes.util.query.TaskQueryBuilder.Companion.NONE
import com.cynovio.holmes.util.query.TaskQueryBuilder.StatementType.SelectAll

import java.sql.SQLException
import java.util.ArrayList
import java.util.Collections
import java.util.Comparator
import java.util.HashSet

@Deprecated("")
class TaskSearchService : HolmesService() {

    /**
     * Cached ServiceTypeService.
     */
    private var cachedServiceTypeService: ServiceTypeService? = null

    /**
     * Creates the ServiceTypeService on the first call and returns the same instance afterwards.
     */
    fun getServiceTypeService(): ServiceTypeService {
        if (cachedServiceTypeService == null) {
            cachedServiceTypeService = ServiceTypeService()
        }
        return cachedServiceTypeService as ServiceTypeService
    }

    fun findTaskById(mobileTaskId: Int): Task? {
        try {
            // Returns null if the factory or task DAO is null, and also after a logged
            // SQLException.
            return daoFactory?.taskDao?.find(mobileTaskId)
        } catch (e: SQLException) {
            Logger.e(TAG, "Failed task id : $mobileTaskId ", e)
            return null
        }
    }

    fun findTasks(serviceGroupId: String, searchFilter: String): List<Task> {
        // The caller's filter goes first, then "readyForSync = 0" and the service-group clause are
        // joined with AND, and the ORDER BY is appended last with no connector. That order gives
        // lowest priority first and, within a priority, newest dispatchDate first.
        val findSelectAllTask = TaskQueryBuilder("task", SelectAll)
            .applyFilter(NONE, searchFilter)
            .applyFilter(AND, "readyForSync = 0")
            .applyFilter(AND, getServiceTypeService().assembleQueryByServiceGroup(serviceGroupId))
            .applyFilter(NONE, "ORDER BY priority ASC, dispatchDate DESC")
            .build()

        val taskDao = daoFactory?.taskDao
        return ArrayList<Task>(taskDao?.searchTasks(findSelectAllTask))

    }

    /**
     * Returns an empty list when findByName yields null or an SQLException is logged. Otherwise it
     * returns whatever the task DAO gives for the matching type ids.
     */
    private fun findTaskByServiceTypeName(name: String): List<Task>? {
        try {
            val serviceTypeDao = daoFactory?.serviceTypeDao
            serviceTypeDao?.findByName(name)?.let {
                // Reduces each matching ServiceType to its id so the task DAO can filter on the
                // ids alone.
                val serviceTypeIds = CollectionUtil.transform(it, object : Transformer<String, ServiceType> {
                    override fun transform(objectToTransform: ServiceType): String? {
                        return objectToTransform.id
                    }
                })

                return daoFactory?.taskDao?.findByServiceTypeIds(serviceTypeIds)
            }
        } catch (e: SQLException) {
            Logger.e(TAG, "Error while finding task by service type name.", e)
        }

        return emptyList()
    }

    fun search(query: String): List<Task> {
        // The HashSet drops tasks that Task's equals treats as the same before the list is sorted.
        val newList = HashSet<Task>()
        newList.addAll(findTaskByServiceTypeName(query)!!)
        val list = ArrayList(newList)
        Collections.sort(list, TaskNumberComparator())
        return list
    }

    /**
     * Tasks with a number sort before tasks without one, and two numbered tasks follow
     * taskNumber's natural order. Two tasks without numbers compare as 0, and Collections.sort is
     * stable, so [null, x, null] becomes [x, null, null] with the nulls in their original order.
     */
    class TaskNumberComparator : Comparator<Task> {
        override fun compare(lhs: Task, rhs: Task): Int {
            if (lhs.taskNumber != null && rhs.taskNumber != null) {
                return lhs.taskNumber!!.compareTo(rhs.taskNumber!!)
            } else if (lhs.taskNumber != null) {
                return -1
            } else if (rhs.taskNumber != null) {
                return 1
            }
            return 0
        }
    }


    companion object {
        private val TAG = "TaskSearchService"
    }
}

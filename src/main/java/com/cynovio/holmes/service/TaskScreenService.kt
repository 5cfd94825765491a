/*
 * Serves task-screen lookups through a TaskScreenDao, a ServiceTypeDao and a PermissionService,
 * each created on first use and reused after that. The DAO getters take their DAO from daoFactory
 * and assert it with `!!`, so the first access throws if daoFactory or the DAO is null. Read
 * methods log an SQLException and return null, an empty list or false, while replaceAll lets it
 * reach the caller. findByServiceGroupId combines both DAOs with the permission check to find the
 * screens a service group may use.
 */
package com.cynovio.holmes.service

import com.cynovio.holmes.commons.logs.Logger
import com.cynovio.holmes.dao.ServiceTypeDao
import com.cynovio.holmes.dao.TaskScreenDao
import com.cynovio.holmes.model.repo.TaskScreen

import java.sql.SQLException
import java.util.ArrayList
import java.util.HashSet

@Deprecated("")
class TaskScreenService : HolmesService() {

    /**
     * Cached TaskScreenDao.
     */
    private var cachedTaskScreenDao: TaskScreenDao? = null

    /**
     * Cached ServiceTypeDao.
     */
    private var cachedServiceTypeDao: ServiceTypeDao? = null

    /**
     * Cached PermissionService.
     */
    private var cachedPermissionService: PermissionService? = null


    val taskScreenDao: TaskScreenDao
        get() {
            // A null from the factory is not cached, so each later access asks the factory again
            // before the `!!` fails.
            if (cachedTaskScreenDao == null) {
                val daoFactory = daoFactory
                cachedTaskScreenDao = daoFactory?.taskScreenDao
            }
            return cachedTaskScreenDao!!
        }

    val serviceTypeDao: ServiceTypeDao
        get() {
            if (cachedServiceTypeDao == null) {
                val daoFactory = daoFactory
                cachedServiceTypeDao = daoFactory?.serviceTypeDao
            }
            return cachedServiceTypeDao!!
        }

    val permissionService: PermissionService
        get() {
            if (cachedPermissionService == null) {
                cachedPermissionService = PermissionService()
            }
            return cachedPermissionService!!
        }

    /**
     * A null list does nothing, and an SQLException from the DAO is rethrown to the caller.
     */
    @Throws(SQLException::class)
    fun replaceAll(taskScreens: List<TaskScreen>?) {
        taskScreens?.let {
            taskScreenDao.replaceAll(it)
        }
    }

    fun findById(id: String): TaskScreen? {
        var task: TaskScreen?
        try {
            task = taskScreenDao.find(id)
        } catch (e: SQLException) {
            Logger.e(TAG, "Error querying task screen by url", e)
            // A database failure gives the same null as an unknown id, so callers cannot tell the
            // two apart.
            task = null
        }

        return task
    }

    fun findAll(): List<TaskScreen> {
        return try {
            taskScreenDao.findAll()
        } catch (e: SQLException) {
            Logger.e(TAG, "Error querying task screen by url", e)
            listOf()
        }
    }

    /**
     * Tests every screen against every service type in the group, so 3 screens and 2 types make up
     * to 6 permission checks. The HashSet keeps a screen only once even when several types allow
     * it, so result order is not DAO order. An SQLException partway returns whatever was collected
     * before it.
     */
    fun findByServiceGroupId(serviceGroupId: String): List<TaskScreen> {
        val newList = HashSet<TaskScreen>()

        try {
            val taskScreenList = taskScreenDao.findAll()
            val serviceTypeList = serviceTypeDao.findByServiceGroup(serviceGroupId)

            for (taskScreen in taskScreenList) {
                for (serviceType in serviceTypeList) {
                    // Each screen's url must be non-null here, because an NPE from `!!` is not
                    // caught by the SQLException handler.
                    if (permissionService.hasPermissionForTaskScreen(taskScreen.url!!, serviceType.id)) {
                        newList.add(taskScreen)
                    }
                }
            }
        } catch (e: SQLException) {
            Logger.e(TAG, "Error finding ServiceTypeInfo", e)
        }

        return ArrayList(newList)
    }

    /**
     * Checks the database if assigned permission has permission to some task screen.
     *
     * @return true if assigned permission has permissions to any task screens else false.
     */
    fun hasAssignedTaskScreenPermission(): Boolean {
        return try {
            // True when the DAO returns any non-null record, and false on a database error.
            taskScreenDao.findAssignedTaskScreenPermission() != null
        } catch (e: SQLException) {
            Logger.e(TAG, "Error finding ServiceTypeInfo", e)
            false
        }
    }

    companion object {
        private val TAG = "TaskScreenService"
    }
}

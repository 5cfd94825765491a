package com.cynovio.holmes.service

import android.text.TextUtils

import com.cynovio.holmes.commons.logs.Logger
import com.cynovio.holmes.model.repo.TaskStatus

import java.sql.SQLException
import java.util.HashMap

@Deprecated("")
class TaskStatusService : HolmesService() {

    /**
     * Cached task status.
     */
    private var cacheByLabel: MutableMap<String?, TaskStatus>? = null

    /**
     * Whether the cache by label is enabled.
     */
    private val isCacheByLabelEnabled: Boolean
        get() = cacheByLabel != null

    /**
     * Replaces the entire database with the given status.
     *
     * @param taskScreenList The status to save.
     */
    @Throws(SQLException::class)
    fun replaceAll(taskScreenList: List<TaskStatus>?) {
        if (taskScreenList != null) {
            val daoFactory = daoFactory
            if (daoFactory != null) {
                val taskStatusDao = daoFactory.taskStatusDao
                if (taskStatusDao != null) {
                    taskStatusDao.replaceAll(taskScreenList)
                }
            }
        }
    }

    /**
     * Finds all status in the database.
     *
     * @see [TaskStatus]
     *
     * @return All status, or null if no DAO is available.
     */
    fun findAll(): List<TaskStatus>? {
        try {
            val daoFactory = daoFactory
            if (daoFactory != null) {
                val taskStatusDao = daoFactory.taskStatusDao
                if (taskStatusDao != null) {
                    return taskStatusDao.findAll()
                }
            }
        } catch (e: SQLException) {
            Logger.e(TAG, "Error querying all task status.", e)
            return emptyList()
        }

        return null
    }

    /**
     * Finds a task status by its label.
     *
     *
     * This method checks against the following (if applicable):
     *
     *
     *  * Cache of status by label if *useCache* was called.
     *
     *
     * @param label The label of the task status to return.
     * @return The task status or null if label is not found.
     */
    fun findByLabel(label: String?): TaskStatus? {
        // See if we have the label in the cache.
        val status = if (isCacheByLabelEnabled) cacheByLabel!![label] else null
        if (status != null) {
            // Found status by label in the cache. Return it.
            return status
        }

        // Get status from DB.
        val ts = findByLabelFromDb(label)
        // See if cache by label is enabled.
        if (isCacheByLabelEnabled && label != null && ts != null) {
            cacheByLabel?.put(label, ts)
        }

        return ts
    }

    /**
     * Finds a task status by its label from the database.
     *
     *
     * This method is only called if the status is not found in the cache.
     *
     *
     * @param label The label of the task status to return.
     * @return The task status or null if label is not found.
     */
    private fun findByLabelFromDb(label: String?): TaskStatus? {
        if (TextUtils.isEmpty(label)) {
            return null
        }


        try {
            val daoFactory = daoFactory
            if (daoFactory != null) {
                val taskStatusDao = daoFactory.taskStatusDao
                if (taskStatusDao != null) {
                    return taskStatusDao.findByLabel(label)
                }
            }
        } catch (e: SQLException) {
            Logger.e(TAG, "Error querying task status with label $label ", e)
            return null
        }

        return null
    }

    /**
     * Enables caching by label.
     *
     * @return This service with caching enabled.
     */
    fun useCache(): TaskStatusService {
        cacheByLabel = HashMap<String?, TaskStatus>()
        return this
    }

    companion object {
        private val TAG = "TaskStatusService"
    }
}

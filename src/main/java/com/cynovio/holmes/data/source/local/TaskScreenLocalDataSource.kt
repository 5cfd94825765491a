/*
 * Serves task screen records from a nullable DAO through LoadDataCallback. Lookups use safe calls,
 * so when there is no DAO they report null, or false for the permission check, as a success rather
 * than a failure.
 */
package com.cynovio.holmes.data.source.local

import com.cynovio.holmes.commons.data.source.LoadDataCallback
import com.cynovio.holmes.dao.TaskScreenDao
import com.cynovio.holmes.data.source.TaskScreenDataSource
import com.cynovio.holmes.model.repo.TaskScreen

import java.sql.SQLException

import org.apache.commons.lang3.NotImplementedException

/**
 * Task screen local data source.
 */
class TaskScreenLocalDataSource
/**
 * Create new instance of [TaskScreenLocalDataSource].
 *
 * @param taskScreenDao Task screen DAO.
 */
(private var taskScreenDao: TaskScreenDao?) : TaskScreenDataSource {

    override fun findAssignedTaskScreenPermission(callback: LoadDataCallback<Boolean>) {
        // Catches only SQLException, so any other exception from the DAO or the callback
        // propagates to the caller; replaceAll, by contrast, catches every Exception.
        try {
            val permission = taskScreenDao?.findAssignedTaskScreenPermission()
            // Reports whether a permission row exists, not what it contains: any non-null result
            // gives true.
            callback.onSuccess(permission != null)
        } catch (ex: SQLException) {
            callback.onFailure(ex)
        }

    }

    override fun findByUrl(url: String, callback: LoadDataCallback<TaskScreen>) {
        try {
            callback.onSuccess(taskScreenDao?.findByUrl(url))
        } catch (ex: SQLException) {
            callback.onFailure(ex)
        }

    }

    override fun findById(taskScreenId: String, callback: LoadDataCallback<TaskScreen>) {
        try {
            callback.onSuccess(taskScreenDao?.find(taskScreenId))
        } catch (ex: SQLException) {
            callback.onFailure(ex)
        }

    }

    override fun findAll(callback: LoadDataCallback<List<TaskScreen>>) {
        try {
            callback.onSuccess(taskScreenDao?.findAll())
        } catch (ex: SQLException) {
            callback.onFailure(ex)
        }

    }

    override fun replaceAll(taskScreens: List<TaskScreen>?, callback: LoadDataCallback<Void>) {
        try {
            // A null list skips the DAO and is still reported as success.
            if (taskScreens != null) {
                taskScreenDao?.replaceAll(taskScreens)
            }
            callback.onSuccess(null)

        } catch (ex: Exception) {
            callback.onFailure(ex)
        }

    }

    override fun clearCache() {
        // Every call throws, since caching is handled above this source in the repository.
        throw NotImplementedException("Cache is in repository level.")
    }
}

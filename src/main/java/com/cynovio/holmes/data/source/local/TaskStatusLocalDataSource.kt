/*
 * Stores task statuses by handing a replacement list to the DAO and reporting the outcome through
 * a callback.
 */
package com.cynovio.holmes.data.source.local

import com.cynovio.holmes.commons.data.source.LoadDataCallback
import com.cynovio.holmes.dao.TaskStatusDao
import com.cynovio.holmes.data.source.TaskStatusDataSource
import com.cynovio.holmes.model.repo.TaskStatus

/**
 * Task status local data source.
 */
class TaskStatusLocalDataSource
/**
 * Create new instance of [TaskStatusLocalDataSource].
 *
 * @param taskStatusDao Task status DAO.
 */
(private val taskStatusDao: TaskStatusDao) : TaskStatusDataSource {

    override fun replaceAll(taskStatuses: List<TaskStatus>?, callback: LoadDataCallback<Void>) {
        try {
            // A null list leaves the stored statuses untouched and is still reported as success;
            // any exception from the DAO goes to onFailure.
            if (taskStatuses != null) {
                taskStatusDao.replaceAll(taskStatuses)
            }
            callback.onSuccess(null)

        } catch (ex: Exception) {
            callback.onFailure(ex)
        }

    }
}

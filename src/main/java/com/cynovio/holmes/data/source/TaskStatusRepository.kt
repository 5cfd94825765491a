/*
 * Passes task status bulk replacement straight to one local data source, adding no caching or
 * checks.
 */
package com.cynovio.holmes.data.source

import com.cynovio.holmes.commons.data.source.LoadDataCallback
import com.cynovio.holmes.model.repo.TaskStatus

class TaskStatusRepository(private val localDataSource: TaskStatusDataSource) :
  TaskStatusDataSource {

    override fun replaceAll(taskStatuses: List<TaskStatus>?, callback: LoadDataCallback<Void>) {
        localDataSource.replaceAll(taskStatuses, callback)
    }

    companion object {

        /**
         * Builds a fresh repository on each call; no instance is shared.
         */
        fun getInstance(localDataSource: TaskStatusDataSource): TaskStatusRepository {
            return TaskStatusRepository(localDataSource)
        }
    }
}

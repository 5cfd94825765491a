/*
 * Declares a task screen store whose lookups, permission check and bulk replace all answer
 * asynchronously through a LoadDataCallback.
 */
package com.cynovio.holmes.data.source

import com.cynovio.holmes.commons.data.source.LoadDataCallback
import com.cynovio.holmes.model.repo.TaskScreen

interface TaskScreenDataSource {

    fun findByUrl(url: String, callback: LoadDataCallback<TaskScreen>)

    fun findById(taskScreenId: String, callback: LoadDataCallback<TaskScreen>)

    fun findAll(callback: LoadDataCallback<List<TaskScreen>>)

    fun findAssignedTaskScreenPermission(callback: LoadDataCallback<Boolean>)

    fun replaceAll(taskScreens: List<TaskScreen>?, callback: LoadDataCallback<Void>)

    /**
     * Takes no callback, so callers get no completion signal.
     */
    fun clearCache()
}

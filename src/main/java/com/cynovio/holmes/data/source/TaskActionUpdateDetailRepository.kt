/*
 * Exposes task action update detail storage by forwarding every save, create, find and delete
 * call, unchanged, to one wrapped data source. Results and errors reach the caller only through
 * the LoadDataCallback it passed in, because the repository adds no caching, merging or ordering
 * of its own.
 */
package com.cynovio.holmes.data.source

import com.cynovio.holmes.commons.data.source.LoadDataCallback
import com.cynovio.holmes.data.source.local.TaskActionUpdateDetailLocalDataSource
import com.cynovio.holmes.model.repo.Task
import com.cynovio.holmes.model.repo.TaskActionUpdateDetail

/**
 * The constructor is internal, so code outside the module goes through getInstance, which accepts
 * only the local data source type; that type must therefore implement
 * TaskActionUpdateDetailDataSource to be passed here.
 */
class TaskActionUpdateDetailRepository internal constructor(
        private val taskActionUpdateDetailLocalDataSource: TaskActionUpdateDetailDataSource
) : TaskActionUpdateDetailDataSource {

    override fun saveTaskActionUpdateDetail(taskActionUpdateDetail: TaskActionUpdateDetail, callback: LoadDataCallback<TaskActionUpdateDetail>) {
        taskActionUpdateDetailLocalDataSource.saveTaskActionUpdateDetail(taskActionUpdateDetail, callback)
    }

    override fun create(taskActionUpdateDetail: TaskActionUpdateDetail, callback: LoadDataCallback<TaskActionUpdateDetail>) {
        taskActionUpdateDetailLocalDataSource.create(taskActionUpdateDetail, callback)
    }

    /**
     * The find overloads differ only by parameter list (none, an Int id, two Booleans, or one
     * Boolean), and each is paired with its own callback type.
     */
    override fun find(callback: LoadDataCallback<List<TaskActionUpdateDetail>>) {
        taskActionUpdateDetailLocalDataSource.find(callback)
    }

    override fun find(id: Int, callback: LoadDataCallback<TaskActionUpdateDetail>) {
        taskActionUpdateDetailLocalDataSource.find(id, callback)
    }

    override fun findByWebId(taskId: String, callback: LoadDataCallback<TaskActionUpdateDetail>) {
        taskActionUpdateDetailLocalDataSource.findByWebId(taskId, callback)
    }

    override fun findByMobileId(mobileTaskId: Int, callback: LoadDataCallback<TaskActionUpdateDetail>) {
        taskActionUpdateDetailLocalDataSource.findByMobileId(mobileTaskId, callback)
    }

    override fun find(isOnline: Boolean, isPending: Boolean, callback: LoadDataCallback<List<TaskActionUpdateDetail>>) {
        taskActionUpdateDetailLocalDataSource.find(isOnline, isPending, callback)
    }

    override fun find(isPending: Boolean, callback: LoadDataCallback<List<TaskActionUpdateDetail>>) {
        taskActionUpdateDetailLocalDataSource.find(isPending, callback)
    }

    override fun delete(taskActionUpdateDetail: TaskActionUpdateDetail, callback: LoadDataCallback<TaskActionUpdateDetail>) {
        taskActionUpdateDetailLocalDataSource.delete(taskActionUpdateDetail, callback)
    }

    override fun delete(taskActionUpdateDetails: List<TaskActionUpdateDetail>, callback: LoadDataCallback<List<TaskActionUpdateDetail>>) {
        taskActionUpdateDetailLocalDataSource.delete(taskActionUpdateDetails, callback)
    }

    /**
     * Both deleteByTask overloads take tasks rather than detail records, and their callbacks are
     * typed on Task, so success carries tasks, not details.
     */
    override fun deleteByTask(tasks: List<Task>, callback: LoadDataCallback<List<Task>>) {
        taskActionUpdateDetailLocalDataSource.deleteByTask(tasks, callback)
    }

    override fun deleteByTask(task: Task, callback: LoadDataCallback<Task>) {
        taskActionUpdateDetailLocalDataSource.deleteByTask(task, callback)
    }


    companion object {
        internal val TAG = "TaskActionUpdateDetailRepository"

        /**
         * Builds a new repository on each call rather than returning a shared instance.
         */
        fun getInstance(localDataSource: TaskActionUpdateDetailLocalDataSource): TaskActionUpdateDetailRepository {
            return TaskActionUpdateDetailRepository(localDataSource)
        }
    }


}

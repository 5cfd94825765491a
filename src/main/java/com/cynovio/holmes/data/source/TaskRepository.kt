/*
 * Combines a local and a remote TaskDataSource behind the one TaskDataSource interface, deciding
 * per method which source serves the call. Four calls go to the remote source: acknowledging
 * dispatched tasks, listing task stubs, uploading and downloading; all the rest read or write the
 * local source. Results flow straight through to the caller's callback, except in deleteByIds,
 * which chains a local lookup into a local delete.
 */
package com.cynovio.holmes.data.source

import com.cynovio.holmes.api.model.AssignedTasksPost
import com.cynovio.holmes.commons.data.source.LoadDataCallback
import com.cynovio.holmes.data.source.remote.web.TaskUploadRequest
import com.cynovio.holmes.model.AcknowledgeTask
import com.cynovio.holmes.model.TaskActionUpdateResult
import com.cynovio.holmes.model.repo.Task
import com.cynovio.holmes.model.repo.TaskInfo
import com.cynovio.holmes.taskstub.domain.model.TaskStub

import java.util.Date

/**
 * With the constructor private, getInstance in the companion is the only way to build one, and it
 * returns a new object on every call.
 */
class TaskRepository private constructor( // Prevent direct instantiation.
        private val localDataSource: TaskDataSource,
        private val remoteDataSource: TaskDataSource
) : TaskDataSource {

    /**
     * Acknowledgement goes to the remote source only; the local copies of the tasks are not
     * changed by this method.
     */
    override fun acknowledgeDispatchTask(assignedTasksPost: AssignedTasksPost, callback: LoadDataCallback<List<AcknowledgeTask>>) {
        remoteDataSource.acknowledgeDispatchTask(assignedTasksPost, callback)
    }

    /**
     * Search the local tasks by task number or display text.
     */
    override fun findByTaskNumberOrDisplayText(input: String, filters: List<String>, callback: LoadDataCallback<List<Task>>) {
        localDataSource.findByTaskNumberOrDisplayText(input, filters, callback)
    }

    override fun findAllTaskStubs(callback: LoadDataCallback<List<TaskStub>>) {
        // Task stubs come only from the remote source, unlike the other lookups, which are all
        // local.
        remoteDataSource.findAllTaskStubs(callback)
    }

    override fun findAllActiveTask(filters: List<String>, callback: LoadDataCallback<List<TaskInfo>>) {
        localDataSource.findAllActiveTask(filters, callback)
    }

    override fun findAllTasksForSyncing(callback: LoadDataCallback<List<Task>>) {
        localDataSource.findAllTasksForSyncing(callback)
    }

    override fun findAllArchivedTask(callback: LoadDataCallback<List<Task>>) {
        localDataSource.findAllArchivedTask(callback)
    }

    override fun findAllArchivedTask(endDate: Date, callback: LoadDataCallback<List<Task>>) {
        localDataSource.findAllArchivedTask(endDate, callback)
    }

    override fun findAll(callback: LoadDataCallback<List<Task>>) {
        localDataSource.findAll(callback)
    }

    override fun delete(task: Task, callback: LoadDataCallback<Task>) {
        localDataSource.delete(task, callback)
    }

    override fun delete(tasks: List<Task>, callback: LoadDataCallback<List<Task>>) {
        localDataSource.delete(tasks, callback)
    }

    override fun deleteByIds(mobileIds: List<Int>, callback: LoadDataCallback<List<Task>>) {
        // Local deletion works on Task objects, so the tasks are first loaded by their ids and the
        // loaded list is handed to delete together with the caller's callback; success therefore
        // reports the outcome of the delete, not of the lookup.
        localDataSource.findByTaskId(mobileIds, object : LoadDataCallback<List<Task>> {
            override fun onSuccess(list: List<Task>?) {
                if (list != null) {
                    localDataSource.delete(list, callback)
                }
            }

            // A failed lookup is forwarded to the caller so it is not left waiting, and no delete
            // is attempted.
            override fun onFailure(e: Exception) {
                callback.onFailure(e)
            }
        })
    }

    override fun findByTaskId(taskIds: List<Int>, callback: LoadDataCallback<List<Task>>) {
        localDataSource.findByTaskId(taskIds, callback)
    }

    override fun findByTaskId(taskId: Int, callback: LoadDataCallback<Task>) {
        localDataSource.findByTaskId(taskId, callback)
    }

    override fun findAllTasksForSync(isForSync: Boolean, callback: LoadDataCallback<List<Task>>) {
        localDataSource.findAllTasksForSync(isForSync, callback)
    }

    override fun createTask(task: Task, callback: LoadDataCallback<Task>) {
        localDataSource.createTask(task, callback)
    }

    override fun createTask(tasks: List<Task>, callback: LoadDataCallback<List<Task>>) {
        localDataSource.createTask(tasks, callback)
    }

    override fun saveTask(tasks: List<Task>, callback: LoadDataCallback<List<Task>>) {
        localDataSource.saveTask(tasks, callback)
    }

    override fun saveTask(task: Task, callback: LoadDataCallback<Task>) {
        localDataSource.saveTask(task, callback)
    }

    /**
     * Upload goes to the remote source only; local task records are not touched by this call.
     */
    override fun uploadTask(request: TaskUploadRequest, loadDataCallback: LoadDataCallback<List<TaskActionUpdateResult>>) {
        remoteDataSource.uploadTask(request, loadDataCallback)
    }

    override fun updateNoRecurse(task: Task, callback: LoadDataCallback<Task>) {
        localDataSource.updateNoRecurse(task, callback)
    }

    /**
     * Mark task as Archive
     */
    override fun archiveTask(task: Task, callback: LoadDataCallback<Void>) {
        localDataSource.archiveTask(task, callback)
    }

    override fun downloadTask(request: AssignedTasksPost, loadDataCallback: LoadDataCallback<List<Task>>) {
        // Downloaded tasks are passed to the caller as they arrive; nothing in this method stores
        // them locally.
        remoteDataSource.downloadTask(request, loadDataCallback)
    }


    override fun findAllActiveTaskByServiceTypes(serviceTypeIds: Set<String>, filters: List<String>, callback: LoadDataCallback<List<Task>>) {
        localDataSource.findAllActiveTaskByServiceTypes(serviceTypeIds, filters, callback)
    }

    companion object {

        fun getInstance(localDataSource: TaskDataSource, remoteDataSource: TaskDataSource): TaskRepository {
            return TaskRepository(localDataSource, remoteDataSource)
        }
    }
}

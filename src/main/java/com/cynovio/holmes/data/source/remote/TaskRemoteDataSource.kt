/*
 * Adapts the task data-source contract to the remote web service by forwarding a few calls to
 * WebService and passing the caller's callback on unchanged. Only four overrides reach the
 * network: task stub listing, task upload, task download and dispatch acknowledgement. Every other
 * override throws NotImplementedException at once, so for those the supplied callback is never
 * invoked and the exception goes to the caller instead. No state is held beyond the injected web
 * service, so the calls need no particular order.
 */
package com.cynovio.holmes.data.source.remote

import com.cynovio.holmes.api.model.AssignedTasksPost
import com.cynovio.holmes.commons.data.source.LoadDataCallback
import com.cynovio.holmes.data.source.TaskDataSource
import com.cynovio.holmes.data.source.remote.web.TaskUploadRequest
import com.cynovio.holmes.data.source.remote.web.WebService
import com.cynovio.holmes.model.AcknowledgeTask
import com.cynovio.holmes.model.TaskActionUpdateResult
import com.cynovio.holmes.model.repo.Task
import com.cynovio.holmes.model.repo.TaskInfo
import com.cynovio.holmes.taskstub.domain.model.TaskStub
import org.apache.commons.lang3.NotImplementedException
import java.util.Date

/**
 * Concrete implementation of a data source as a remote/web service.
 */
class TaskRemoteDataSource(val webService: WebService) : TaskDataSource {

    /**
     * Like every throwing override in this class, this fails on the caller's thread before
     * touching the callback, so a caller must be ready for an exception rather than a callback
     * reply.
     */
    override fun createTask(task: Task, callback: LoadDataCallback<Task>) {
        throw NotImplementedException("Method not used in remote data source")
    }

    override fun createTask(tasks: List<Task>, callback: LoadDataCallback<List<Task>>) {
        throw NotImplementedException("Method not used in remote data source")
    }

    override fun saveTask(task: Task, callback: LoadDataCallback<Task>) {
        throw NotImplementedException("Method not used in remote data source")
    }

    override fun saveTask(tasks: List<Task>, callback: LoadDataCallback<List<Task>>) {
        throw NotImplementedException("Method not used in remote data source")
    }

    override fun updateNoRecurse(task: Task, callback: LoadDataCallback<Task>) {
        throw NotImplementedException("Method not used in remote data source")
    }

    override fun archiveTask(task: Task, callback: LoadDataCallback<Void>) {
        throw NotImplementedException("Method not used in remote data source")
    }

    override fun findAllTaskStubs(callback: LoadDataCallback<List<TaskStub>>) {
        // The function returns Unit, so this return carries no data. The stub list reaches the
        // caller only through the callback, and WebService decides when that happens.
        return webService.getAllTaskStubs(callback)
    }

    override fun findAllActiveTask(filters: List<String>, callback: LoadDataCallback<List<TaskInfo>>) {
        throw NotImplementedException("Method not used in remote data source")
    }

    override fun findAllTasksForSyncing(callback: LoadDataCallback<List<Task>>) {
        throw NotImplementedException("Method not used in remote data source")
    }

    override fun findAllArchivedTask(callback: LoadDataCallback<List<Task>>) {
        throw NotImplementedException("Method not used in remote data source")
    }

    override fun findByTaskId(taskIds: List<Int>, callback: LoadDataCallback<List<Task>>) {
        throw NotImplementedException("Method not used in remote data source")
    }

    override fun findByTaskId(taskId: Int, callback: LoadDataCallback<Task>) {
        throw NotImplementedException("Method not used in remote data source")
    }

    override fun findByTaskNumberOrDisplayText(input: String, filters: List<String>, callback: LoadDataCallback<List<Task>>) {
        throw NotImplementedException("Method not used in remote data source")
    }

    override fun findAllTasksForSync(isForSync: Boolean, callback: LoadDataCallback<List<Task>>) {
        throw NotImplementedException("Method not used in remote data source")
    }

    override fun findAll(callback: LoadDataCallback<List<Task>>) {
        throw NotImplementedException("Method not used in remote data source")
    }

    override fun findAllArchivedTask(endDate: Date, callback: LoadDataCallback<List<Task>>) {
        throw NotImplementedException("Method not used in remote data source")
    }

    override fun delete(task: Task, callback: LoadDataCallback<Task>) {
        throw NotImplementedException("Method not used in remote data source")
    }

    override fun delete(tasks: List<Task>, callback: LoadDataCallback<List<Task>>) {
        throw NotImplementedException("Method not used in remote data source")
    }

    override fun deleteByIds(mobileIds: List<Int>, callback: LoadDataCallback<List<Task>>) {
        throw NotImplementedException("Method not used in remote data source")
    }

    override fun findAllActiveTaskByServiceTypes(serviceTypeIds: Set<String>, filters: List<String>, callback: LoadDataCallback<List<Task>>) {
        throw NotImplementedException("Method not used in remote data source")
    }

    override fun uploadTask(request: TaskUploadRequest, loadDataCallback: LoadDataCallback<List<TaskActionUpdateResult>>) {
        // The request goes out unchanged. The server's per-action outcomes come back as a list of
        // TaskActionUpdateResult on loadDataCallback.
        webService.uploadTask(request, loadDataCallback)
    }

    override fun downloadTask(request: AssignedTasksPost, loadDataCallback: LoadDataCallback<List<Task>>) {
        // Downloaded tasks are handed only to loadDataCallback and are not stored by this source,
        // so saving them is left to whoever supplies the callback.
        webService.downloadTask(request, loadDataCallback)
    }

    override fun acknowledgeDispatchTask(assignedTasksPost: AssignedTasksPost, callback: LoadDataCallback<List<AcknowledgeTask>>) {
        // This uses the same AssignedTasksPost type as downloadTask, and the replies arrive as
        // AcknowledgeTask items on the callback.
        webService.acknowledgeDispatchTask(assignedTasksPost, callback)
    }

}

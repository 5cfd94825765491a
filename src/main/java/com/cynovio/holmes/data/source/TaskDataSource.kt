/*
 * Defines the task storage contract that both the local and the remote sources fulfil, so the
 * repository can pick one of them per call. Every operation is asynchronous: it returns nothing
 * and delivers its result or exception through a LoadDataCallback. Many operations come as
 * overloads for one Task and for a List of tasks, with the callback typed to match.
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

interface TaskDataSource {

    fun acknowledgeDispatchTask(assignedTasksPost: AssignedTasksPost, callback: LoadDataCallback<List<AcknowledgeTask>>)

    fun findByTaskNumberOrDisplayText(input: String, filters: List<String>, callback: LoadDataCallback<List<Task>>)

    fun findAllTaskStubs(callback: LoadDataCallback<List<TaskStub>>)

    fun findAllActiveTask(filters: List<String>, callback: LoadDataCallback<List<TaskInfo>>)

    fun findAllTasksForSyncing(callback: LoadDataCallback<List<Task>>)

    /**
     * endDate is the only date bound among the archive lookups; the other overload takes none.
     */
    fun findAllArchivedTask(endDate: Date, callback: LoadDataCallback<List<Task>>)

    fun findAllArchivedTask(callback: LoadDataCallback<List<Task>>)

    fun findAll(callback: LoadDataCallback<List<Task>>)

    fun delete(task: Task, callback: LoadDataCallback<Task>)

    fun delete(tasks: List<Task>, callback: LoadDataCallback<List<Task>>)

    /**
     * Takes mobile ids instead of Task objects, yet its callback is typed on a list of Task
     * objects.
     */
    fun deleteByIds(mobileIds: List<Int>, callback: LoadDataCallback<List<Task>>)

    fun findByTaskId(taskIds: List<Int>, callback: LoadDataCallback<List<Task>>)

    fun findByTaskId(taskId: Int, callback: LoadDataCallback<Task>)

    fun findAllTasksForSync(isForSync: Boolean, callback: LoadDataCallback<List<Task>>)

    fun createTask(task: Task, callback: LoadDataCallback<Task>)

    fun createTask(tasks: List<Task>, callback: LoadDataCallback<List<Task>>)

    fun saveTask(tasks: List<Task>, callback: LoadDataCallback<List<Task>>)

    fun saveTask(task: Task, callback: LoadDataCallback<Task>)

    /**
     * Upload yields a list of TaskActionUpdateResult rather than Task objects.
     */
    fun uploadTask(request: TaskUploadRequest, loadDataCallback: LoadDataCallback<List<TaskActionUpdateResult>>)

    fun updateNoRecurse(task: Task, callback: LoadDataCallback<Task>)

    /**
     * Callbacks typed on Void carry no result; only success or failure matters to the caller.
     */
    fun archiveTask(task: Task, callback: LoadDataCallback<Void>)

    fun downloadTask(request: AssignedTasksPost, loadDataCallback: LoadDataCallback<List<Task>>)

    fun findAllActiveTaskByServiceTypes(serviceTypeIds: Set<String>, filters: List<String>, callback: LoadDataCallback<List<Task>>)
}

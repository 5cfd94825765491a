/*
 * Applies a UI action to one task or to a batch of tasks. It changes each task's status, agent and
 * capture location, saves the tasks, and then records a TaskActionUpdateDetail for each one.
 * executeUseCase picks the single or bulk path. Both paths change the tasks in memory, call
 * saveTask, and start the detail chain without waiting for the save result. The detail chain finds
 * or creates a detail, resolves the service group and stores the detail. When the request reports
 * no network, it then writes a status log and an audit log unless a status log for the next status
 * already exists.
 */
package com.cynovio.holmes.domain.usecase.task

import com.cynovio.holmes.commons.data.source.LoadDataCallback
import com.cynovio.holmes.commons.logs.Logger
import com.cynovio.holmes.commons.usecase.UseCase
import com.cynovio.holmes.commons.usecase.UseCaseRequest
import com.cynovio.holmes.commons.usecase.UseCaseResponse
import com.cynovio.holmes.data.source.RemoteConfigDataSource
import com.cynovio.holmes.data.source.ServiceTypeDataSource
import com.cynovio.holmes.data.source.SessionValuesDataSource
import com.cynovio.holmes.data.source.TaskActionUpdateDetailDataSource
import com.cynovio.holmes.data.source.TaskAuditLogDataSource
import com.cynovio.holmes.data.source.TaskDataSource
import com.cynovio.holmes.data.source.TaskStatusLogDataSource
import com.cynovio.holmes.model.Action
import com.cynovio.holmes.model.AuditLevel
import com.cynovio.holmes.model.repo.Address
import com.cynovio.holmes.model.repo.AuditLog
import com.cynovio.holmes.model.repo.ServiceType
import com.cynovio.holmes.model.repo.Task
import com.cynovio.holmes.model.repo.TaskActionUpdateDetail
import com.cynovio.holmes.model.repo.TaskScreen
import com.cynovio.holmes.model.repo.TaskStatusLog
import com.cynovio.holmes.presentation.tasklist.domain.TaskListItemViewModel
import com.cynovio.holmes.util.DateTimeUtil
import java.util.Date
import java.util.UUID

class ExecuteTaskActionUseCase(
    val taskDataSource: TaskDataSource,
    val taskActionUpdateDetailDataSource: TaskActionUpdateDetailDataSource,
    private val taskStatusLogDataSource: TaskStatusLogDataSource,
    private val taskAuditLogDataSource: TaskAuditLogDataSource,
    val serviceTypeDataSource: ServiceTypeDataSource,
    private val sessionValuesDataSource: SessionValuesDataSource,
    private val remoteConfigDataSource: RemoteConfigDataSource) : UseCase<UseCaseRequest<ExecuteTaskActionUseCase.Request>, UseCaseResponse<ExecuteTaskActionUseCase.Response>>() {

    /**
     * A non-empty view-model list takes precedence, so a single task sent alongside it is ignored.
     * A null or empty list with a null task ends in a failure and saves nothing.
     */
    override fun executeUseCase(requestValues: UseCaseRequest<Request>) {
        val requestValue = requestValues.requestValue
        if(!requestValue.taskListItemViewModels.isNullOrEmpty()){
            // Only mobileTaskId is taken from each list item. processTasks acts on the tasks that
            // findByTaskId returns, not on the view models.
            val taskIds = requestValue.taskListItemViewModels.map { it.mobileTaskId }
            processTasks(taskIds, requestValue)
        } else if(requestValue.task != null) {
            processTask(requestValue.task, requestValue)
        } else {
            useCaseCallback?.onFailure(Exception("Unable to perform action. Task list or task is missing"))
        }
    }

    /**
     * Changes the passed task in place. The detail chain is started right after the saveTask call
     * returns, not inside its callback, so it uses the in-memory task whatever the save outcome.
     */
    private fun processTask(task: Task, request: Request) {
        val action = request.action
        // Only a task whose form collection is present but empty is rejected.
        if (task.forms?.isEmpty() != true) {
            Logger.i(TAG, "Performing action ${action.label} on task ${task.toLogString()}.")
            // Stamped with the current time in mobile format before the status fields change.
            task.mobileLastModifiedDate = DateTimeUtil.toMobileDateFormat(Date())
            //Unassign agent.
            if (action.unassignAgent) {
                task.agentId = null
            }
            //Action is online only, set the tasks's next status
            if (action.isOnlineOnly) {
                // The local status is left unchanged here. The task is marked Ready for sync, and
                // nextTaskStatus carries the target status.
                task.syncStatus = Task.SyncStatus.Ready
                task.nextTaskStatus = action.nextStatus
            }
            //Action is offline allowed then set the task status
            else {
                // Offline-allowed actions must define nextStatus; the non-null assertion throws
                // when it is null.
                task.taskStatus = action.nextStatus!!
            }
            setCaptureLocation(action, task)

            taskDataSource.saveTask(task, object : LoadDataCallback<Task?> {
                override fun onSuccess(data: Task?) {
                    // A null saved task reports neither success nor failure to useCaseCallback.
                    if(data != null) {
                        val response = Response(task = data)
                        val useCaseResponse = UseCaseResponse(response)
                        useCaseCallback?.onSuccess(useCaseResponse)
                    }
                }

                override fun onFailure(e: Exception) {
                    useCaseCallback?.onFailure(e)
                }
            })
            // Runs even if saveTask later fails, so a detail can exist for an unsaved change.
            createOrUpdateTaskActionUpdateDetail(task, request)
        } else {
            val errorMessage = "Cannot perform action on task. Action=[${action.label}], Task=${task.toLogString()}."
            useCaseCallback?.onFailure(Exception(errorMessage))
        }
    }

    /**
     * Perform task action for bulk tasks.
     *
     * @param taskIds The mobile ids of the tasks to act on.
     * @param request Represents the ui request.
     */
    private fun processTasks(taskIds: List<Int>, request: Request) {
        // If the lookup fails, the error is logged and passed to useCaseCallback.
        taskDataSource.findByTaskId(taskIds, object : LoadDataCallback<List<Task>> {
            override fun onSuccess(data: List<Task>?) {
                val action = request.action
                // A null result from the lookup reports nothing to useCaseCallback and changes no
                // task.
                if(data != null) {
                    var tasks = data
                    // Keep only tasks with forms; task stubs have none
                    val taskStubs = tasks.filter { !it.forms.isNullOrEmpty() }
                    // Report the skipped stubs and go on with the rest
                    if (taskStubs.size != tasks.size) {
                        // The caller can receive this failure and later a success for the
                        // remaining tasks. For example, 5 loaded tasks with 2 stubs report a
                        // failure, and then the other 3 are saved and reported.
                        val errorMessage = "Unable to perform action to task stubs. Action=[${action.label} ]"
                        useCaseCallback?.onFailure(Exception(errorMessage))
                        tasks = taskStubs
                    }
                    // Applies the same changes as processTask, but to every task that was kept.
                    for (task in tasks) {
                        task.mobileLastModifiedDate = DateTimeUtil.toMobileDateFormat(Date())
                        //Unassign agent.
                        if (action.unassignAgent) {
                            task.agentId = null
                        }
                        //Action is online only, set the tasks's next status
                        if (action.isOnlineOnly) {
                            task.syncStatus = Task.SyncStatus.Ready
                            task.nextTaskStatus = action.nextStatus
                        }
                        //Action is offline allowed then set the task status
                        else {
                            task.taskStatus = action.nextStatus!!
                        }
                    }
                    val taskNumbers = tasks.map { it.taskNumber }
                    Logger.i(TAG, "Performing action ${action.label} on ${tasks.size} tasks $taskNumbers.")
                    // The current location is queried once per task, each time with the same
                    // maximum age.
                    setCaptureLocation(request.action, tasks)

                    // The whole batch is saved in one call, and one response carries all saved
                    // tasks.
                    taskDataSource.saveTask(tasks, object : LoadDataCallback<List<Task>?> {
                        override fun onSuccess(data: List<Task>?) {
                            if(data != null){
                                val response = Response(tasks = data)
                                val useCaseResponse = UseCaseResponse(response)
                                useCaseCallback?.onSuccess(useCaseResponse)
                            }

                        }

                        override fun onFailure(e: Exception) {
                            useCaseCallback?.onFailure(e)
                        }
                    })
                    // Starts one independent detail chain per task. A failure for one task does
                    // not stop the others.
                    createOrUpdateTaskActionUpdateDetail(tasks, request)
                }
            }

            override fun onFailure(e: Exception) {
                Logger.e(TAG, "Unable to perform action ${request.action.label}. Cannot find tasks one or more task from ids $taskIds", e)
                useCaseCallback?.onFailure(e)
            }

        })
    }

    /**
     * Creates a captures location object from the last known device location.
     */
    private fun setCaptureLocation(action: Action, tasks: List<Task>) {
        for (task in tasks) {
            setCaptureLocation(action, task)
        }
    }

    /**
     * The location lookup runs even when the action does not capture geolocation.
     * capturedMobileLocation is only overwritten when capture is requested and a location no older
     * than the configured maximum age exists.
     */
    private fun setCaptureLocation(action: Action, task: Task) {
        // Add task's capture location.
        val lastKnownLocation = sessionValuesDataSource.getCurrentLocation(remoteConfigDataSource.locationMaxAgeInMillis)
        if (action.isCaptureGeolocation && lastKnownLocation != null) {
            val address = Address(lastKnownLocation.latitude, lastKnownLocation.longitude)
            task.capturedMobileLocation = address
        }
    }

    /**
     * Creates or update a task action update details object
     */
    private fun createOrUpdateTaskActionUpdateDetail(tasks: List<Task>, request: Request) {
        for(task in tasks) {
            createOrUpdateTaskActionUpdateDetail(task, request)
        }
    }

    /**
     * Connects the detail chain to the log-writing step. Detail failures are only logged and are
     * never passed to useCaseCallback.
     */
    private fun createOrUpdateTaskActionUpdateDetail(task: Task, request: Request) {
         createOrUpdateTaskActionUpdateDetail(task, request.action, request.taskScreen,
                object : LoadDataCallback<TaskActionUpdateDetail> {
            override fun onSuccess(data: TaskActionUpdateDetail?) {
                if (data != null) {
                    // The action is taken from the use case's current requestValues, while the
                    // network flag comes from the request parameter. If requestValues is null, no
                    // logs are written.
                    val requestValue = this@ExecuteTaskActionUseCase.requestValues?.requestValue
                    if (requestValue != null) {
                        val action = requestValue.action
                        handleOnlineOfflineAction(action, task, data, request.isNetworkAvailable)
                    }
                }
            }

            override fun onFailure(e: Exception) {
                Logger.e(TAG, "Unable to create TaskActionUpdateDetail for task ${task.toLogString()}", e)
            }
        })
    }

    private fun createOrUpdateTaskActionUpdateDetail(task: Task, action: Action, taskScreen: TaskScreen,
                                                     callback: LoadDataCallback<TaskActionUpdateDetail>) {
        //TaskActionUpdateDetail always uses mobileTaskId
        taskActionUpdateDetailDataSource.findByMobileId(task.mobileTaskId, object : LoadDataCallback<TaskActionUpdateDetail?> {
            override fun onSuccess(data: TaskActionUpdateDetail?) {
                // Reuse the existing details object unless it is missing or still pending
                val taskActionUpdateDetail = if (data != null && !data.isPending) data else TaskActionUpdateDetail()
                taskActionUpdateDetail.apply {
                    this.action = action.label
                    screen = taskScreen.url
                    taskId = task.id
                    taskNumber = task.taskNumber
                    isOnline = action.isOnlineOnly
                    // Unique per action call. For example, mobile id 42 gives "42-" followed by a
                    // random UUID.
                    correlationId = "${task.mobileTaskId}-${UUID.randomUUID()}"
                    // Only online-only actions embed the whole task in the detail.
                    if (action.isOnlineOnly) {
                        this.task = task
                    }
                }
                val serviceTypeId = task.serviceTypeId
                // A null or blank serviceTypeId fails the chain, so the detail is never stored and
                // no logs follow.
                if (!serviceTypeId.isNullOrBlank()) {
                    serviceTypeDataSource.findById(serviceTypeId, object : LoadDataCallback<ServiceType?> {
                        override fun onSuccess(data: ServiceType?) {
                            // A missing service type still stores the detail, just without
                            // serviceGroupId.
                            if (data != null) {
                                taskActionUpdateDetail.serviceGroupId = data.group?.id
                            }
                            // The caller's callback receives the stored detail, and that triggers
                            // handleOnlineOfflineAction.
                            taskActionUpdateDetailDataSource.create(taskActionUpdateDetail, callback)
                        }

                        override fun onFailure(e: Exception) {
                            callback.onFailure(Exception("Service type not found ${task.serviceTypeId}.", e))
                        }

                    })
                } else {
                    callback.onFailure(Exception("No service type defined for task."))
                }
            }

            override fun onFailure(e: Exception) {
                callback.onFailure(Exception("Could not create TaskActionUpdateDetail.", e))
            }
        })
    }

    private fun handleOnlineOfflineAction(action: Action,
                                          task: Task,
                                          taskActionUpdateDetail: TaskActionUpdateDetail, isNetworkAvailable: Boolean) {
        // Only the no-network case has a branch; with a network available nothing further is
        // written.
        when {
            (!isNetworkAvailable) -> {
                findStatusLog(task, action, object : LoadDataCallback<TaskStatusLog?> {
                    override fun onSuccess(data: TaskStatusLog?) {
                        // An existing status log for this task and next status means the change is
                        // already recorded. In that case neither log is added, so repeating the
                        // action does not duplicate logs.
                        if (data == null) {
                            addTaskStatusLog(task, action, taskActionUpdateDetail)
                            // Both logs point to the same detail and are created independently;
                            // one failing does not stop the other.
                            addAuditLog(task, action, taskActionUpdateDetail)
                        }
                    }

                    override fun onFailure(e: Exception) {
                        Logger.e(TAG, "Unable to create status and audit logs for ${task.toLogString()}. Error while querying status logs.", e)
                    }

                })
            }
        }
    }

    private fun addTaskStatusLog(task: Task, action: Action,
                                 taskActionUpdateDetail: TaskActionUpdateDetail) {
        // The log holds the status being moved to and records the session agent's name as both
        // agent and source.
        val taskStatusLog = TaskStatusLog().apply {
            taskStatus = action.nextStatus
            agentId = task.agentId
            // The task was changed before this runs, so an action that unassigns the agent leaves
            // agentId and sourceId null.
            sourceId = task.agentId
            agent = sessionValuesDataSource.agentName
            source = sessionValuesDataSource.agentName
            timeStamp = DateTimeUtil.dateAndConvertToWebformatToDate
            this.taskActionUpdateDetail = taskActionUpdateDetail
            this.action = action.label
            isOnline = action.isOnlineOnly
            mobileTaskId = task.mobileTaskId
            // Server ids are set only for tasks that have one; the others are linked by
            // mobileTaskId alone.
            if (isForDispatch(task)) {
                taskNumber = task.taskNumber
                taskId = task.id
            }

        }
        val callback = object : LoadDataCallback<TaskStatusLog?> {
            override fun onSuccess(data: TaskStatusLog?) {
                Logger.d(TAG, "Successfully created status log for ${task.toLogString()}.")
            }

            override fun onFailure(e: Exception) {
                Logger.e(TAG, "Unable to create status log for ${task.toLogString()}.", e)
            }
        }
        taskStatusLogDataSource.create(taskStatusLog, callback)
    }

    private fun addAuditLog(task: Task, action: Action,
                            taskActionUpdateDetail: TaskActionUpdateDetail) {

        // Read once so the audit log shares a single timestamp value.
        val dateAndConvertToWebformatToDate = DateTimeUtil.dateAndConvertToWebformatToDate
        val auditLog = AuditLog().apply {
            label = "Task Status"
            // Read after the task was changed. For an offline-allowed action taskStatus already
            // equals nextStatus, so the snapshot and updated values match. For an online-only
            // action it still holds the earlier status.
            snapshotValue = task.taskStatus
            source = sessionValuesDataSource.agentName
            timestamp = dateAndConvertToWebformatToDate
            updatedValue = action.nextStatus
            auditLevel = AuditLevel.Task
            // The message embeds nextStatus directly, so a null status appears as the text null.
            message = "Task status change to '${action.nextStatus}'."
            this.taskActionUpdateDetail = taskActionUpdateDetail
            if (isForDispatch(task)) {
                taskId = task.id
            }
            mobileTaskId = task.mobileTaskId
        }
        val callback = object : LoadDataCallback<AuditLog?> {
            override fun onSuccess(data: AuditLog?) {
                Logger.d(TAG, "Successfully created audit log for ${task.toLogString()}.")
            }

            override fun onFailure(e: Exception) {
                Logger.e(TAG, "Unable to create audit log for ${task.toLogString()}.", e)
            }
        }
        taskAuditLogDataSource.create(auditLog, callback)
    }

    private fun findStatusLog(task: Task,
                              action: Action,
                              callback: LoadDataCallback<TaskStatusLog?>) {
        // A null nextStatus sends a failure that handleOnlineOfflineAction only logs, so no logs
        // are created.
        if (action.nextStatus != null) {
            // Tasks with a server id are searched by that id, and others by mobile id, matching
            // the ids written by addTaskStatusLog.
            if (isForDispatch(task)) {
                taskStatusLogDataSource.findByTaskIdAndStatus(task.id!!, action.nextStatus!!, callback)
            } else {
                taskStatusLogDataSource.findByMobileTaskIdAndStatus(task.mobileTaskId, action.nextStatus!!, callback)
            }
        } else {
            callback.onFailure(Exception("Missing action next status."))
        }
    }

    /**
     * A task is a dispatch when it has a non-empty server id.
     */
    private fun isForDispatch(task: Task): Boolean {
        // For example, a null id or "" gives false, and any non-empty id gives true.
        return !task.id.isNullOrEmpty()
    }

    /**
     * Either taskListItemViewModels or task must be set. isNetworkAvailable decides whether status
     * and audit logs are written locally.
     */
    data class Request(
        val action: Action,
        val taskScreen: TaskScreen,
        val isNetworkAvailable: Boolean,
        val taskListItemViewModels: List<TaskListItemViewModel>? = null,
        val task: Task? = null
    )

    /**
     * tasks is filled by the bulk path and task by the single path; the other field stays null.
     */
    data class Response(
        val tasks: List<Task>? = null,
        val task: Task? = null
    )

    companion object {
        private const val TAG = "ExecuteTaskActionUseCase"
    }
}

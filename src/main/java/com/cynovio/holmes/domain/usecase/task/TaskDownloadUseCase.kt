/*
 * Checks that the user may see assigned tasks, fetches the server's task stubs, compares them with
 * the locally stored tasks, and downloads the new and outdated tasks in batches. Control passes
 * through nested asynchronous callbacks: executeUseCase, then downloadTaskStubs, then the list
 * overload of downloadTasks, then the sync-model overload, then BatchTaskDownloader.
 * BatchTaskDownloader fetches one batch at a time, acknowledges it, marks and stores the tasks,
 * then calls itself for the next batch. Local tasks found to be stale are not removed by this
 * code; they are handed back in Response.tasksTobeDeleted. The use case and the downloader share
 * the error counter.
 */
package com.cynovio.holmes.domain.usecase.task

import com.cynovio.holmes.api.model.AssignedTasksPost
import com.cynovio.holmes.commons.data.source.LoadDataCallback
import com.cynovio.holmes.commons.data.source.remote.NetworkException
import com.cynovio.holmes.commons.logs.Logger
import com.cynovio.holmes.commons.usecase.UseCase
import com.cynovio.holmes.commons.usecase.UseCaseRequest
import com.cynovio.holmes.commons.usecase.UseCaseResponse
import com.cynovio.holmes.data.source.ServiceTypeDataSource
import com.cynovio.holmes.data.source.SettingsDataSource
import com.cynovio.holmes.data.source.TaskDataSource
import com.cynovio.holmes.data.source.TaskScreenDataSource
import com.cynovio.holmes.model.AcknowledgeTask
import com.cynovio.holmes.model.TaskSyncModel
import com.cynovio.holmes.model.repo.ServiceType
import com.cynovio.holmes.model.repo.Task
import com.cynovio.holmes.model.repo.TaskScreen
import com.cynovio.holmes.taskstub.domain.model.TaskStub
import com.cynovio.holmes.validator.TaskValidator
import java.util.LinkedList

/**
 * Use case responsible for downloading task details from the remote API.
 */
class TaskDownloadUseCase(
    private val taskDataSource: TaskDataSource,
    private val settingsPreferences: SettingsDataSource,
    private val serviceTypeDataSource: ServiceTypeDataSource,
    private val taskScreenDataSource: TaskScreenDataSource,
    private val taskValidator: TaskValidator
) : UseCase<UseCaseRequest<String>, UseCaseResponse<TaskDownloadUseCase.Response>>() {

    companion object {
        internal val TAG = "TaskDownloadUseCase"
    }

    /**
     * Counts tasks from failed batches in the current run. It is reset in BatchTaskDownloader's
     * init, grows by a whole batch's size on each failure path, and is read when the batch queue
     * is empty.
     */
    private var numOfTasksDownloadedWithErrors: Int = 0

    /**
     * The two counts are set only on the DownloadSuccess path. tasksTobeDeleted stays an empty
     * list unless the diff found deletions, and it can be filled on both the NoStub and
     * DownloadSuccess paths.
     */
    class Response(var taskDownloadResponseCode: TaskDownloadResponseCode) {
        var numOfTasksDownloadedWithSuccess: Int = 0
            internal set
        var numOfTasksDownloadedWithErrors = 0
            internal set
        var tasksTobeDeleted: List<Task> = arrayListOf()
    }

    /**
     * FailedStubDownload is delivered through onSuccess rather than onFailure, so callers must
     * check the code to tell a failed stub fetch from a completed run.
     */
    enum class TaskDownloadResponseCode(val intValue: Int, val stringValue: String) {
        NoStub(0, "No task updates available."),
        FailedStubDownload(1, "Task sync failed. If the problem persists, contact the Administrator."),
        DownloadSuccess(2, "Task Downloaded successfully")
    }

    @Override
    override fun executeUseCase(requestValues: UseCaseRequest<String>) {
        // The permission lookup gates the whole run. No stub or task request is made unless it
        // answers true.
        taskScreenDataSource.findAssignedTaskScreenPermission(object : LoadDataCallback<Boolean> {
            override fun onSuccess(data: Boolean?) {
                // A null answer counts as a denial, as false does, and ends with
                // TaskDownloadPermissionDeniedException.
                if (data == true) {
                    downloadTaskStubs()
                } else {
                    useCaseCallback?.onFailure(TaskDownloadPermissionDeniedException())
                }
            }

            override fun onFailure(e: Exception) {
                Logger.e(TAG, "Unable to retrieve user permission. ")
                useCaseCallback?.onFailure(e)
            }
        })
    }

    private fun downloadTaskStubs() {
        // Both a null stub list and a failed request become FailedStubDownload. An empty list is
        // not a failure and goes on to the diff, where every non-archived local task that is not
        // being synced becomes a deletion.
        taskDataSource.findAllTaskStubs(object : LoadDataCallback<List<TaskStub>> {
            override fun onSuccess(data: List<TaskStub>?) {
                if (data == null) {
                    useCaseCallback?.onSuccess(UseCaseResponse(Response(TaskDownloadResponseCode.FailedStubDownload)))
                } else {
                    downloadTasks(data)
                }
            }

            override fun onFailure(e: Exception) {
                val s = "Failed to get Task stubs $e"
                // Network exceptions are logged at info level and any other exception as an error;
                // both lead to the same response.
                if (e is NetworkException) Logger.i(TAG, s) else Logger.e(TAG, s)
                useCaseCallback?.onSuccess(UseCaseResponse(Response(TaskDownloadResponseCode.FailedStubDownload)))
            }
        })
    }

    /**
     * Compares the task stubs from the web with the local tasks and builds the sync model
     * of tasks to be updated, deleted and inserted.
     */
    private fun downloadTasks(taskStubsFromWeb: List<TaskStub>) {
        if (taskStubsFromWeb.isNotEmpty()) {

            Logger.i(TAG, "Current task numbers assigned (web) ${taskStubsFromWeb.map { it.taskNumber }}")
        }

        // Keyed by stub id for the membership checks below. If two stubs share an id, the later
        // one wins.
        val taskStubsFromWebMap = taskStubsFromWeb.associate { it.id to it }

        taskDataSource.findAll(object : LoadDataCallback<List<Task>?> {
            override fun onSuccess(data: List<Task>?) {
                val syncModel = TaskSyncModel()

                // Local tasks with a null or empty id are left out. If the local query returns
                // null, this map is null and every web stub with an id counts as an insertion.
                val localTaskMap: Map<String?, Task>? = data?.filter {
                                    !it.id.isNullOrEmpty()
                                }
                                ?.associate { it.id to it }

                // A task is marked for update when it has an id, its forms list is present but
                // empty, the server still lists it, and it is not waiting to sync. Example: local
                // task A with forms=[] that is still on the server is updated; with forms=null it
                // is skipped, because null?.isEmpty() is not true.
                syncModel.updated = data
                                    ?.filter{!it.id.isNullOrEmpty()}
                                    ?.filter {
                                        it.forms?.isEmpty() == true
                                    }
                                    ?.filter {
                                        taskStubsFromWebMap.containsKey(it.id) && !it.isForSyncing
                                    }
                                    ?.map {
                                        TaskStub(it.id!!, it.taskNumber)
                                    }
                                    ?.toMutableList()

                syncModel.updated?.let { if (it.isNotEmpty()) Logger.i(TAG, "Task to be updated ${it.map { it.taskNumber }}") }

                // A task is marked for deletion when it has an id, is not waiting to sync, is not
                // archived, and is absent from the server. Archived tasks are never put on this
                // list.
                syncModel.deleted = data
                                    ?.filter{ !it.id.isNullOrEmpty() }
                                    ?.filter { !it.isForSyncing }
                                    ?.filter { !it.isArchive && !taskStubsFromWebMap.containsKey(it.id) }
                                    ?.toMutableList()

                syncModel.deleted?.let { if (it.isNotEmpty()) Logger.i(TAG, "Task to be deleted ${it.map { it.taskNumber }}") }

                // A stub is inserted when no local task has its id or the local copy is archived.
                // Example: stub X stored locally as archived is inserted again. A live local task
                // that has forms and is still on the server is neither updated nor inserted.
                syncModel.inserted = taskStubsFromWeb.filter { taskStub -> taskStub.id.isNotEmpty() }
                                                     .filter { taskStub ->
                                                         (localTaskMap?.containsKey(taskStub.id) != true) ||
                                                          (localTaskMap.get(taskStub.id)?.isArchive == true)
                                                     }
                                                     .toMutableList()

                syncModel.inserted?.let { if (it.isNotEmpty()) Logger.i(TAG, "Task to be inserted ${it.map { it.taskNumber }}") }

                downloadTasks(syncModel)
            }

            override fun onFailure(e: Exception) {
                Logger.e(TAG, "Error while getting all task.", e)
                useCaseCallback?.onFailure(e)
            }
        })
    }

    /**Loop through list of task stubs to download details for each of them**/
    private fun downloadTasks(taskSyncModel: TaskSyncModel) {
        val deletedTasks = taskSyncModel.deleted
        val updatedTasks = taskSyncModel.updated
        val insertedTasks = taskSyncModel.inserted
        // With nothing to insert or update, the run ends as NoStub even when there are deletions,
        // which still travel back in the response.
        if(updatedTasks.isNullOrEmpty() && insertedTasks.isNullOrEmpty()) {
            val response = Response(TaskDownloadResponseCode.NoStub)
            if (!deletedTasks.isNullOrEmpty()) {
                response.tasksTobeDeleted = deletedTasks
            }
            Logger.i(TAG, "Task list is up to date. No new tasks to be downloaded.")
            useCaseCallback?.onSuccess(UseCaseResponse(response))
            return
        }

        // Construction builds the batch queue and resets the error counter, so
        // executeDownloadRequest must come after it.
        BatchTaskDownloader(taskSyncModel.updated, taskSyncModel.inserted, deletedTasks).executeDownloadRequest()
    }

    private fun setDisplayText(tasks: List<Task>) {
        // Ids are deduplicated with toSet before the lookup, so each service type is requested
        // once.
        val serviceTypeIds = tasks.filter { it.serviceTypeId != null }
                                  .map { it.serviceTypeId!! }

        retrieveServiceType(serviceTypeIds.toSet(), object : LoadDataCallback<Map<String, ServiceType>> {
            override fun onSuccess(data: Map<String, ServiceType>?) {
                // retrieveServiceType calls onSuccess only with a built map, so data is non-null
                // here. displayText is written into the same Task objects that the batch code
                // passes to storage.
                tasks.forEach { task ->
                    task.serviceTypeId?.let { serviceTypeId ->
                        val serviceType = data!![serviceTypeId]
                        if (serviceType != null) {
                            task.displayText = DisplayTextBuilder(task, serviceType).build().toString()
                        } else {
                            Logger.e(TAG, "Unable to build display text for task ${task.taskNumber}. Service type $serviceTypeId not found.")
                        }
                    }
                }
            }

            override fun onFailure(e: Exception) {
                Logger.e(TAG, "Unable to build display text.", e)
            }
        })
    }

    /**
     * Adapts the list-returning lookup to a map keyed by service type id. A null list becomes a
     * failure whose message names the requested ids.
     */
    private fun retrieveServiceType(serviceTypeIds: Set<String>, callback: LoadDataCallback<Map<String, ServiceType>>) {
        serviceTypeDataSource.findByIds(serviceTypeIds, object : LoadDataCallback<List<ServiceType>> {
            override fun onSuccess(data: List<ServiceType>?) {
                if (data != null) {
                    val map = data.associate { it.id to it }
                    callback.onSuccess(map)
                } else {
                    callback.onFailure(Exception("Service type with id $serviceTypeIds not found."))
                }
            }

            override fun onFailure(e: Exception) {
                callback.onFailure(e)
            }
        })
    }

    /**
     * The batch queue is built once at construction and consumed by executeDownloadRequest, one
     * batch per call. Every success and failure path calls executeDownloadRequest again, so one
     * failed batch does not stop the rest, and the final response comes only when the queue is
     * empty.
     */
    inner class BatchTaskDownloader(private val tasksToBeUpdated: List<TaskStub>?,
                                    private val tasksToBeInserted: List<TaskStub>?,
                                    private val tasksTobeDeleted: List<Task>?) {

        /**
         * The batch size is read from settings once, when the downloader is created.
         */
        private val numOfTasksInBatch: Int = settingsPreferences.numTaskPerBatchDownload
        private val taskBatchLinkedList = LinkedList<List<TaskStub>>()
        /**
         * Holds the inserted stubs followed by the updated ones. Its size is the total the success
         * count is derived from, and the batches are subList views over it.
         */
        private val tasks = arrayListOf<TaskStub>()

        init {
            numOfTasksDownloadedWithErrors = 0
            populateBatches()
        }

        private fun populateBatches() {
            if (!tasksToBeInserted.isNullOrEmpty()) {
                tasks.addAll(tasksToBeInserted)
            }
            if (!tasksToBeUpdated.isNullOrEmpty()) {
                tasks.addAll(tasksToBeUpdated)
            }

            // Example: 5 tasks with a batch size of 2 give the ranges [0,2), [2,4) and [4,5). The
            // end index is capped at the list size so the last batch can be shorter.
            var start = 0
            while (start < tasks.size) {
                var end = start + numOfTasksInBatch
                if (end > tasks.size) {
                    end = tasks.size
                }
                taskBatchLinkedList.add(tasks.subList(start, end))
                start += numOfTasksInBatch
            }
        }

        private fun getTaskRowIdMap(acknowledgeTasks: List<AcknowledgeTask>): Map<String, AcknowledgeTask> {
            // Keyed by acknowledgement id. An acknowledgement with a null id throws here.
            return acknowledgeTasks.associateBy { it.id!! }
        }

        private fun formatTaskIds(assignedTasks: List<Task>): ArrayList<String> {
            return ArrayList(assignedTasks.mapNotNull { it.id })
        }

        private fun formatTaskStubIds(assignedTasks: List<TaskStub>): ArrayList<String> {
            return ArrayList(assignedTasks.map { it.id })
        }

        /**
         * This is the base case of the batch loop. Successes are computed as total minus errors:
         * with 5 tasks in batches of 2, if the second batch fails, errors is 2 and successes is 3.
         * The code is still DownloadSuccess when every batch failed.
         */
        fun executeDownloadRequest() {
            if (taskBatchLinkedList.isEmpty()) {
                val response = Response(TaskDownloadResponseCode.DownloadSuccess)
                response.numOfTasksDownloadedWithSuccess = tasks.size - numOfTasksDownloadedWithErrors
                response.numOfTasksDownloadedWithErrors = numOfTasksDownloadedWithErrors
                if (!tasksTobeDeleted.isNullOrEmpty()) {
                    response.tasksTobeDeleted = tasksTobeDeleted
                }
                useCaseCallback?.onSuccess(UseCaseResponse(response))
                return
            }

            // pop removes the head batch, so each batch is requested exactly once.
            val tasksToDispatch = taskBatchLinkedList.pop()
            val taskToDownloadList = AssignedTasksPost(formatTaskStubIds(tasksToDispatch))
            taskDataSource.downloadTask(taskToDownloadList, object : LoadDataCallback<List<Task>> {
                override fun onSuccess(data: List<Task>?) {
                    if (data != null) {
                        Logger.i(TAG, "End TaskDownload, total no. of tasks = ${data.size}")
                        //Acknowledge tasks
                        val taskToAcknowledge = AssignedTasksPost(formatTaskIds(data))
                        // Only the ids the server actually returned are acknowledged, not the ids
                        // that were requested.
                        taskDataSource.acknowledgeDispatchTask(taskToAcknowledge, object : LoadDataCallback<List<AcknowledgeTask>> {
                            override fun onSuccess(updatedAcknowledgeTasks: List<AcknowledgeTask>?) {
                                if (updatedAcknowledgeTasks != null) {
                                    createTasks(updatedAcknowledgeTasks, data)
                                } else {
                                    val taskWithErrors = data.map { it.toLogString() }
                                    Logger.e(TAG, "Task(s) $taskWithErrors were not acknowledged.")
                                    // The whole batch size is counted as failed, not the number of
                                    // tasks returned, and the same holds on the other failure
                                    // paths below.
                                    numOfTasksDownloadedWithErrors += tasksToDispatch.size
                                    executeDownloadRequest()
                                }
                            }

                            override fun onFailure(e: Exception) {
                                Logger.e(TAG, "Failed to acknowledge task ${taskToAcknowledge.taskIds}")
                                numOfTasksDownloadedWithErrors += tasksToDispatch.size
                                executeDownloadRequest()
                            }
                        })
                    } else {
                        Logger.e(TAG, "Error downloading task: no tasks returned for ${taskToDownloadList.taskIds}")
                        numOfTasksDownloadedWithErrors += tasksToDispatch.size
                        executeDownloadRequest()
                    }
                }

                override fun onFailure(e: Exception) {
                    Logger.e(TAG, "Error downloading task: ${e.message}")
                    numOfTasksDownloadedWithErrors += tasksToDispatch.size
                    executeDownloadRequest()
                }
            })
        }

        private fun createTasks(updatedAcknowledgeTasks: List<AcknowledgeTask>, downloadedTasks: List<Task>) {
            Logger.i(TAG, "End DispatchAcknowledgement, total no. of Acknowledge tasks = ${updatedAcknowledgeTasks.size}")

            // These are the ids classified as insertions by the diff. They are used to split the
            // downloaded tasks into ones to create and ones to save.
            val reInsertedTasksRowIds = tasksToBeInserted?.map { it.id } ?: emptyList()

            val map = getTaskRowIdMap(updatedAcknowledgeTasks)
            // Only tasks whose id appears in the acknowledgement reply are marked acknowledged, no
            // longer stubs, and OnHold. Downloaded tasks missing from the reply are still stored
            // below without these changes.
            downloadedTasks.filter {
                                    it.id != null && map.containsKey(it.id)
                                }
                                .forEach {
                                    it.hasAttachment = (it.attachments?.isNotEmpty() == true)
                                    it.isDispatchAcknowledged = true
                                    it.isStub = false
                                    it.syncStatus = Task.SyncStatus.OnHold
                                }

            //Attach text to displayText field
            setDisplayText(downloadedTasks)
            val insertedTasks = downloadedTasks.filter { reInsertedTasksRowIds.contains(it.id) }

            // For inserted tasks only, task, form-field and remark attachments get webPath set to
            // the attachment id. Updated tasks keep whatever webPath they carry.
            insertedTasks.flatMap { it.attachments ?: emptyList() }
                         .forEach { attachment ->
                            attachment.webPath = attachment.id
                         }

            insertedTasks.forEach { task ->
                task.forms?.forEach { form ->
                    form.fields?.forEach { field ->
                        field.attachment?.let { fieldAttachment ->
                            fieldAttachment.webPath = fieldAttachment.id
                        }
                    }
                }
            }

            //Set remarks attachment webPath
            insertedTasks.forEach { task ->
                task.remarks?.forEach { remark ->
                    remark.attachment?.let { remarkAttachment ->
                        remarkAttachment.webPath = remarkAttachment.id
                    }
                }
            }

            if (insertedTasks.isNotEmpty()) {
                // Validation gets every downloaded task in the batch, not just the inserted ones,
                // and runs only when the batch has insertions. It sets isValid from an
                // asynchronous callback, while creation is requested right after.
                validateTask(downloadedTasks)
                createTasks(insertedTasks)
            }

            val updatedTasks = downloadedTasks.filter { task ->
                                                   !reInsertedTasksRowIds.contains(task.id)
                                               }
            //Update tasks that were not newly inserted
            if(updatedTasks.isNotEmpty()){
                updateTasks(updatedTasks)
            }

            // Moves to the next batch right after requesting storage, without waiting for the
            // create or save callbacks. Storage failures therefore never add to the error count.
            executeDownloadRequest()
        }

        private fun validateTask(tasks: List<Task>) {
            // Tasks with null or empty forms are left out of validation and only logged by task
            // number.
            val taskWithoutForms = tasks.filter { (it.forms?.isEmpty() ?: true) }
                                        .map { it.taskNumber }
            if (taskWithoutForms.isNotEmpty()) {
                Logger.i(TAG, "Skipped inserting task with empty forms from Web. Task(s)=$taskWithoutForms")
            }

            val insertableTask = if (taskWithoutForms.isNotEmpty()) tasks.filter { (it.forms?.isNotEmpty()) == true } else tasks

            //Check for duplicate IDs
            val fieldIds: MutableList<String> = arrayListOf()
            // Duplicate field ids across all validated tasks are only logged; the first occurrence
            // is kept in the list. A null field list or a null field id throws here.
            insertableTask.forEach { task ->
                task.forms!!.forEach { form ->
                    form.fields!!.forEach { field ->
                        if (fieldIds.contains(field.id)) {
                            Logger.e(TAG, "Found same field: task = ${task.taskNumber}, Field label = [${field.label}], Field id = ${field.id}")
                        } else {
                            fieldIds.add(field.id!!)
                        }
                    }
                }
            }

            taskScreenDataSource.findAll(object : LoadDataCallback<List<TaskScreen>?> {
                override fun onSuccess(taskScreens: List<TaskScreen>?) {
                    taskScreens?.let { screens ->
                        insertableTask.forEach { task ->
                            val taskScreen = screens.find {
                                it.filters?.contains(task.taskStatus) ?: false
                            }
                            if (taskScreen?.url != null) {
                                // A task is valid when the validator reports no missing form
                                // fields for it.
                                task.isValid = isTaskValid(taskScreen.taskType, taskScreen.url!!, task)
                            } else {
                                Logger.e(TAG, "Unable to validate task. Cannot find task screen for status=[${task.taskStatus}]")
                            }
                        }
                    }
                }

                override fun onFailure(e: Exception) {
                    Logger.e(TAG, "Unable to validate task. Error while querying taskscreens.", e)
                }
            })
        }

        private fun isTaskValid(taskType: Int, taskScreen: String, task: Task): Boolean {
            return taskValidator.validate(taskType, taskScreen, listOf(task)).missingFormFields.isEmpty()
        }

        /**
         * Creation failures are only logged. A BatchCreateException supplies its own list of
         * failed tasks; for any other error, every task number in the call is logged.
         */
        private fun createTasks(tasks: List<Task>) {
            taskDataSource.createTask(tasks, object : LoadDataCallback<List<Task>?> {
                override fun onSuccess(data: List<Task>?) {
                    data?.let {
                        if (it.isNotEmpty()) {
                            Logger.i(TAG, "Successfully created tasks. Tasks=${it.map{it.toLogString()}}")
                        }
                    }
                }

                override fun onFailure(e: Exception) {
                    val msg = "Failed to insert tasks: "
                    if (e is BatchCreateException) {
                        Logger.e(TAG, msg + e.taskWithErrors, e)
                    } else {
                        val taskWithErrors: Any = tasks.map { it.taskNumber }
                        Logger.e(TAG, msg  + taskWithErrors, e)
                    }
                }
            })
        }

        private fun updateTasks(tasks: List<Task>) {
            // Saves tasks that already exist locally. Success and failure are only logged and do
            // not affect the response.
            taskDataSource.saveTask(tasks, object : LoadDataCallback<List<Task>?> {
                override fun onSuccess(data: List<Task>?) {
                    Logger.d(TAG, "Successfully updated tasks")
                }

                override fun onFailure(e: Exception) {
                    Logger.e(TAG, "Failed to update task", e)
                }
            })
        }

    }
}

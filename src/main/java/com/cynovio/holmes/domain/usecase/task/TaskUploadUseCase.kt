/*
 * Uploads locally queued task action updates to the web service in batches and writes each
 * per-update result back to the local database. executeUseCase first archives or deletes local
 * tasks that no queued update refers to. It then loads the queued updates, sets aside those whose
 * task id is missing from the stubs returned by findAllTaskStubs, and passes the rest to
 * uploadTask. uploadTask sends one batch at a time: it marks the batch pending, cleans it,
 * collects its files into a RequestTaskAttachment and posts it. handleResult then sorts each
 * result into the purge, archive, forbidden or failed lists of a TaskUploadUseCaseResponse. The
 * AttachmentSubmission compat flag, read once at construction, decides whether new attachments go
 * in a file-name keyed map or in the older photo, signature and attachment lists.
 */
package com.cynovio.holmes.domain.usecase.task

import android.net.Uri
import android.text.TextUtils
import com.cynovio.holmes.commons.data.source.LoadDataCallback
import com.cynovio.holmes.commons.logs.Logger
import com.cynovio.holmes.commons.usecase.UseCaseNoPayload
import com.cynovio.holmes.commons.usecase.UseCaseRequest
import com.cynovio.holmes.commons.usecase.UseCaseResponse
import com.cynovio.holmes.commons.util.GsonUtil
import com.cynovio.holmes.commons.util.collection.CollectionUtil
import com.cynovio.holmes.commons.util.collection.Filter
import com.cynovio.holmes.data.source.AttachmentDataSource
import com.cynovio.holmes.data.source.FieldDataSource
import com.cynovio.holmes.data.source.FileDataSource
import com.cynovio.holmes.data.source.NotificationDataSource
import com.cynovio.holmes.data.source.PhotoDataSource
import com.cynovio.holmes.data.source.RemarkDataSource
import com.cynovio.holmes.data.source.RemoteConfigDataSource
import com.cynovio.holmes.data.source.SessionValuesDataSource
import com.cynovio.holmes.data.source.SettingsDataSource
import com.cynovio.holmes.data.source.TaskActionUpdateDetailDataSource
import com.cynovio.holmes.data.source.TaskDataSource
import com.cynovio.holmes.data.source.TaskScreenDataSource
import com.cynovio.holmes.data.source.remote.web.TaskUploadRequest
import com.cynovio.holmes.model.FieldType
import com.cynovio.holmes.model.FormFieldActionUpdateResult
import com.cynovio.holmes.model.NotificationType
import com.cynovio.holmes.model.TaskActionUpdateResult
import com.cynovio.holmes.model.TaskUpdateResult
import com.cynovio.holmes.model.repo.Form
import com.cynovio.holmes.model.repo.FormField
import com.cynovio.holmes.model.repo.Notification
import com.cynovio.holmes.model.repo.Photo
import com.cynovio.holmes.model.repo.Remark
import com.cynovio.holmes.model.repo.Task
import com.cynovio.holmes.model.repo.TaskActionUpdateDetail
import com.cynovio.holmes.model.repo.TaskAttachment
import com.cynovio.holmes.model.repo.TaskScreen
import com.cynovio.holmes.presentation.splash.model.AppCompatFlags
import com.cynovio.holmes.taskstub.domain.model.TaskStub
import com.google.gson.reflect.TypeToken
import java.io.File
import java.util.Calendar
import java.util.Date

/**
 * Takes no payload and reports only through useCaseCallback, which can fire several times in one
 * run. Each setPendingFlag call on a list sends a statusChange response, and every uploaded batch
 * reports its own result or failure.
 */
class TaskUploadUseCase(
    private val photoDataSource: PhotoDataSource,
    private val remarkDataSource: RemarkDataSource,
    private val fieldDataSource: FieldDataSource,
    private val attachmentDataSource: AttachmentDataSource,
    private val taskDataSource: TaskDataSource,
    private val taskActionUpdateDetailDataSource: TaskActionUpdateDetailDataSource,
    private val notificationDataSource: NotificationDataSource,
    private val taskScreenDataSource: TaskScreenDataSource,
    private val settingsDataSource: SettingsDataSource,
    private val remoteConfigDataSource: RemoteConfigDataSource,
    private val sessionLocalDataSource: SessionValuesDataSource,
    private val fileDataSource: FileDataSource
) : UseCaseNoPayload<UseCaseRequest<Void>, UseCaseResponse<TaskUploadUseCase.TaskUploadUseCaseResponse>>() {

    /**
     * Used instead of deletion whenever mobileHistoryRetentionDaysBeforePurge is above zero.
     */
    private val taskArchiveHelper: TaskArchiveHelper = TaskArchiveHelper()
    /**
     * The infix and binds tighter than !=, so this masks appCompatFlags with the
     * AttachmentSubmission bit. For example, flags 0b0110 with a flag of 0b0100 gives 0b0100,
     * which is not zero, so the result is true. The value is fixed for the life of this instance.
     */
    private val isAttachmentSubmissionImplemented: Boolean =
        sessionLocalDataSource.appCompatFlags and AppCompatFlags.AttachmentSubmission.flag != 0

    /**
     * Cleanup is started before the queue is read, but it runs through its own callbacks. The
     * upload decision depends only on what the taskActionUpdateDetails getter returns.
     */
    override fun executeUseCase() {
        deleteSyncedTask()
        val pendingUpdateDetails = taskActionUpdateDetails

        if (pendingUpdateDetails.isNotEmpty()) {
            // check with Web if above tasks still assigned to agent in the first place
            Logger.i(TAG, "Total number of pending task updates = ${pendingUpdateDetails.size}")
            // Nothing is uploaded until the stub check has split the details into assigned and
            // unassigned ones.
            checkTaskActionUpdateDetailByStubs(pendingUpdateDetails)
        } else {
            Logger.i(TAG, "No pending task updates to upload")
            // An empty response with statusChange false tells the caller that nothing was
            // attempted.
            useCaseCallback?.onSuccess(UseCaseResponse(TaskUploadUseCaseResponse()))
        }
    }

    /**
     * First stage of cleanup. It queries tasks for sync and keeps only those with a null id that
     * are not already archived. These become candidates for the three-argument deleteSyncedTask,
     * which compares them against the queued update details.
     */
    private fun deleteSyncedTask() {
        taskDataSource.findAllTasksForSync(true, object
            : LoadDataCallback<List<Task>> {
            override fun onSuccess(data: List<Task>?) {
                if (!data.isNullOrEmpty()) {
                    val pendingTasks = mutableListOf<Task>()
                    for (task in data)
                        // Both conditions must hold. A task with an id, or one already archived,
                        // is never a candidate.
                        if (task.id == null && !task.isArchive)
                            pendingTasks += task
                    if (pendingTasks.isNotEmpty())
                        // The next stage only runs when at least one candidate exists.
                        deleteSyncedTask(pendingTasks)
                }
            }

            override fun onFailure(e: Exception) {
                Logger.e(TAG, "Error while querying pending task.", e)
            }
        })
    }

    /**
     * Loads every queued update detail. If the query returns nothing, or fails, the candidates are
     * left untouched.
     */
    private fun deleteSyncedTask(pendingTasks: List<Task>) {
        taskActionUpdateDetailDataSource.find(object :
            LoadDataCallback<List<TaskActionUpdateDetail>> {

            override fun onSuccess(data: List<TaskActionUpdateDetail>?) {
                if (!data.isNullOrEmpty()) {
                    checkForOrphansToDelete(data, pendingTasks)
                }
            }

            override fun onFailure(e: Exception) {
                val message = "Cannot proceed with deletion of orphaned task. Error occurred while querying all pending TaskActionUpdateDetails."
                Logger.e(TAG, message, e)
            }
        })
    }

    /**
     * With a non-empty detail list, the work goes to the three-argument deleteSyncedTask, which
     * keeps only unreferenced candidates. The code after the return acts on every candidate at
     * once.
     */
    private fun checkForOrphansToDelete(
        allTaskActionUpdateDetail: List<TaskActionUpdateDetail>,
        pendingTasks: List<Task>
    ) {
        if (allTaskActionUpdateDetail.isNotEmpty()) {
            deleteSyncedTask(pendingTasks, allTaskActionUpdateDetail)
            return
        }

        // A positive retention setting means archive; zero or a negative value means delete.
        val applicationRetentionDays = settingsDataSource.mobileHistoryRetentionDaysBeforePurge
        if (applicationRetentionDays > 0) {
            Logger.w(TAG, "Archiving lingering synched tasks. Count: ${pendingTasks.size}")
            // The loop stops at the first archive failure. Tasks archived before it stay archived,
            // and the exception is logged without reaching useCaseCallback.
            try {
                for (task in pendingTasks)
                    taskArchiveHelper.archive(task)
                Logger.i(TAG, "Successfully archived orphaned task. Size: ${pendingTasks.size}")
            } catch (e: Exception) {
                Logger.e(TAG, "Error while archiving orphaned task.", e)
            }
        } else {
            Logger.w(TAG, "Deleting lingering synched tasks. Count: ${pendingTasks.size}")
            taskDataSource.delete(pendingTasks, DeleteOrphanedTaskCallback())
        }
    }

    /**
     * A candidate is kept when none of the details points at it through task.mobileTaskId. For
     * example, candidates with mobileTaskId 1, 2 and 3 and details pointing at 2 leave 1 and 3 to
     * archive or delete. A detail with a null task matches no candidate.
     */
    private fun deleteSyncedTask(pendingTasks: List<Task>, pendingUpdateDetails: List<TaskActionUpdateDetail>) {
        // tasks that no pending update refers to
        val syncedTasks = pendingTasks.filter { task ->
            pendingUpdateDetails.isNotEmpty() && pendingUpdateDetails.none { updateDetail ->
                updateDetail.task?.mobileTaskId == task.mobileTaskId
            }
        }.toList()

        // Every candidate still has a queued update, so nothing is removed.
        if (syncedTasks.isEmpty()) {
            return
        }

        // Same archive-or-delete rule as in checkForOrphansToDelete, applied only to the
        // unreferenced tasks.
        val applicationRetentionDays = settingsDataSource.mobileHistoryRetentionDaysBeforePurge
        if (applicationRetentionDays > 0) {
            try {
                Logger.w(TAG, "Archiving lingering synched tasks. Count: ${syncedTasks.size}")
                for (task in syncedTasks)
                    taskArchiveHelper.archive(task)
                Logger.i(TAG, "Successfully archived orphaned task. Size: ${syncedTasks.size}")
            } catch (e: Exception) {
                Logger.e(TAG, "Error while archiving orphaned task.", e)
            }
        } else {
            Logger.w(TAG, "Deleting lingering synched tasks. Count: ${syncedTasks.size}")
            taskDataSource.delete(syncedTasks, DeleteOrphanedTaskCallback())
        }
    }

    /**
     * Pairs each sent detail with the server result that has the same correlationId and fills
     * responseData. A detail with no matching result is skipped, so it stays marked pending from
     * uploadTask and lands in no list. Only forbidden details are deleted here; purging and
     * archiving are left to whoever reads the returned lists.
     */
    private fun handleResult(
        taskActionUpdateDetails: List<TaskActionUpdateDetail>,
        taskActionUpdateResults: List<TaskActionUpdateResult>,
        responseData: TaskUploadUseCaseResponse = TaskUploadUseCaseResponse()
    ): TaskUploadUseCaseResponse {
        // affectedTask is true when any result came back without an updated task
        val (lookUp, affectedTask) = createLookupMap(taskActionUpdateResults)
        for (actionUpdate in taskActionUpdateDetails) {
            if (!lookUp.containsKey(actionUpdate.correlationId))
                continue
            val result = lookUp[actionUpdate.correlationId]!!
            val updatedTask = result.updatedTask
            val task = actionUpdate.task

            // Success and Duplicate are handled identically; only the log text differs.
            if (result.result == TaskUpdateResult.Success.intValue || result.result == TaskUpdateResult.Duplicate.intValue) {
                if (result.result == TaskUpdateResult.Success.intValue) {
                    Logger.i(TAG, "Successfully applied action ${result.action} to task $actionUpdate")
                } else {
                    Logger.i(TAG, "Successfully applied action ${result.action} to task $actionUpdate. Task sent is a duplicate.")
                }
                // Marks the task's notifications as submitted before the local task is changed.
                updateNotificationStatus(actionUpdate)
                // Only an online detail whose server task came back, with a positive retention
                // setting, is archived. Its local task takes the server values and continue keeps
                // it off the purge list. With retention zero or less, or with no task on either
                // side, an online detail falls through to the purge list.
                if (actionUpdate.isOnline) {
                    if (updatedTask != null && task != null) {
                        if (settingsDataSource.mobileHistoryRetentionDaysBeforePurge > 0) {
                            updateLocalTask(task, updatedTask)
                            responseData.addTaskActionUpdatesForArchiving(actionUpdate)
                            continue
                        }
                    }
                } else if (task != null) {
                    // Only online-only details hold their task: an accepted offline detail is
                    // purged alone, and its task keeps its new status, no longer pending.
                    task.syncStatus = Task.SyncStatus.Done
                    // The task is saved before the detail's reference to it is cleared, so the
                    // Done status is written.
                    updateNoCascade(task)
                    actionUpdate.task = null
                }

                // This only records the detail. No row is deleted here.
                responseData.addActionUpdateDetailsForPurging(actionUpdate)
            } else if (result.result == TaskUpdateResult.Forbidden.intValue) {
                val errorMessage = "Failed to apply action ${result.action} to task $actionUpdate due to TaskUpdateResult is ${TaskUpdateResult.findByValue(result.result)}. Task was already updated or no appropriate action for given status"
                Logger.w(TAG, errorMessage)
                if (task != null) {
                    val formFieldResult = result.formFieldResult
                    if (!formFieldResult.isNullOrEmpty()) {
                        for (rs in formFieldResult)
                            Logger.e(TAG, "Error encountered in Form Field : Label: ${rs.fieldLabel} TemplateFieldId: ${rs.templateFieldId}. ${rs.errorMessage}")
                    }
                    // Runs before updateNoCascade, so the isValid = false set inside it is saved
                    // together with the OnHold status.
                    addUpdateResultsToTask(task, result)
                    task.syncStatus = Task.SyncStatus.OnHold
                    updateNoCascade(task)
                    createNotification(actionUpdate)
                }

                // The detail is deleted even when it carries no task.
                purge(actionUpdate)
                responseData.addForbiddenTaskActionUpdates(actionUpdate)
            } else {
                // Any other result value counts as a failure. The detail's pending flag is cleared
                // and its task goes back to Ready through setPendingFlag.
                Logger.e(TAG, "Failed to apply action ${result.action} to task $actionUpdate due to TaskUpdateResult is ${TaskUpdateResult.findByValue(result.result)}. See web logs for details")
                setPendingFlag(actionUpdate, false)
                responseData.addFailedTask(actionUpdate)
            }
        }

        // The whole sent batch is dumped as JSON when any result came back without a task or any
        // detail failed.
        if (affectedTask || responseData.failedTaskActionUpdates.isNotEmpty()) {
            val request = GsonUtil.toJson(taskActionUpdateDetails, TaskActionUpdateDetailListType().type)
            Logger.e(TAG, "Failed to upload task. Request (JSON): $request")
        }


        // Used only for the log line. It counts online details alone, so with 3 details listed for
        // purging of which 1 is offline, the log shows 2.
        val purgeTasks = responseData.taskActionUpdateDetailsForPurging.filter { it.isOnline }
        Logger.i(TAG, "Task(s) for purging (${purgeTasks.size}) : $purgeTasks. \n" +
                "Task(s) for archiving (${responseData.taskActionUpdatesForArchiving.size}) : ${responseData.taskActionUpdatesForArchiving}. \n" +
                "Failed task(s) (${responseData.failedTaskActionUpdates.size}) : ${responseData.failedTaskActionUpdates}. \n" +
                "Unassigned task(s) (${responseData.unAssignedTask.size}) : ${responseData.unAssignedTask}.")

        return responseData
    }

    /**
     * Copies field-level errors from a result onto the task's form fields and saves them. Results
     * are keyed by templateFieldId; if two results share an id, the later one wins. When no field
     * results exist, it returns before touching the task. Otherwise it marks the task invalid and
     * requires non-null forms and fields lists.
     */
    private fun addUpdateResultsToTask(updatedTask: Task, taskActionUpdateResult: TaskActionUpdateResult) {
        val lookupArray = taskActionUpdateResult.formFieldResult?.associateBy { fieldResult -> fieldResult.templateFieldId }
        fun findResult(templateFieldId: String?): FormFieldActionUpdateResult? {
            return lookupArray?.get(templateFieldId)
        }

        if (lookupArray == null || !lookupArray.isNotEmpty()) return
        updatedTask.isValid = false
        // The forms and fields are iterated through copies, so the loop walks a snapshot of both
        // lists.
        for (form in ArrayList(updatedTask.forms!!)) {
            for (field in ArrayList(form.fields!!)) {
                findResult(field.templateFieldId)?.apply { field.error = this.errorMessage }
            }
            // Every field of the form is saved, matched or not, with one saveFields call per form.
            val fields = ArrayList<FormField>()
            for (field in form.fields!!)
                fields.add(field)
            fieldDataSource.saveFields(fields, TaskUploadUseCaseFieldsCallback())

        }
    }

    /**
     * Builds the correlationId lookup for handleResult. A result without updatedTask is left out
     * and sets the flag; a result without a correlationId is left out and only logged. For
     * example, A with id "x" and a task, B with no task, and C with a task but no id give {x: A}
     * and true.
     */
    private fun createLookupMap(taskActionUpdateResults: List<TaskActionUpdateResult>): Pair<HashMap<String, TaskActionUpdateResult>, Boolean> {
        var affectedTaskActionUpdate = false
        val lookup = HashMap<String, TaskActionUpdateResult>()

        for (result in taskActionUpdateResults) {
            if (result.updatedTask == null) {
                affectedTaskActionUpdate = true
                Logger.e(TAG, "Data error. Task action update result has missing task. See web logs for details. Response: $result")
                continue
            }
            if (result.correlationId != null)
                lookup[result.correlationId!!] = result
            else
                Logger.e(TAG, "Returned task result for ${result.updatedTask!!.toLogString()} has missing correlation id")
        }
        return Pair(lookup, affectedTaskActionUpdate)
    }

    /**
     * Only the modified date, last assigned agent and status come from the server copy. Every
     * other local value is kept.
     */
    private fun updateLocalTask(localTask: Task, updatedTask: Task) {
        localTask.lastModifiedDate = updatedTask.lastModifiedDate
        localTask.lastAssignedAgentId = updatedTask.lastAssignedAgentId
        localTask.taskStatus = updatedTask.taskStatus
        updateNoCascade(localTask)
    }

    private fun updateNoCascade(task: Task) {
        // Failures are logged by UpdateNoCascadeCallback and do not reach useCaseCallback.
        taskDataSource.updateNoRecurse(task, UpdateNoCascadeCallback(task))
    }

    private fun purge(taskActionUpdateDetail: TaskActionUpdateDetail) {
        // Deletes the queued detail row. A failure only logs, so the row may remain and be picked
        // up again.
        taskActionUpdateDetailDataSource.delete(taskActionUpdateDetail, PurgeCallback(taskActionUpdateDetail))
    }

    /**
     * Does nothing when the detail has no task. The string passed as referenceId is a full UPDATE
     * statement. It clears isClickable and sets status to Submitted on every notification whose
     * referenceId equals the task's mobileTaskId.
     */
    private fun updateNotificationStatus(taskActionUpdateDetail: TaskActionUpdateDetail) {
        if (taskActionUpdateDetail.task == null)
            return
        val referenceId = "UPDATE notification set isClickable = 0 , status = \"Submitted\" WHERE referenceId = ${taskActionUpdateDetail.task!!.mobileTaskId}"
        notificationDataSource.updateStatusByReferenceId(referenceId, UpdateNotificationStatusCallback())
    }

    /**
     * Creates a clickable TaskError notification that points at the TaskScreen stored under the
     * detail's screen URL. Its referenceId is the mobileTaskId as text, the same key
     * updateNotificationStatus matches on. If the screen lookup returns null, no notification is
     * made and nothing is logged.
     */
    private fun createNotification(taskActionUpdateDetail: TaskActionUpdateDetail) {
        val task = taskActionUpdateDetail.task
        val url = taskActionUpdateDetail.screen

        if (task == null || url == null) {
            Logger.e(TAG, "Cannot create notification with null task or TaskScreen")
            return
        }

        taskScreenDataSource.findByUrl(url, object : LoadDataCallback<TaskScreen> {

            override fun onSuccess(data: TaskScreen?) {
                if (data != null) {
                    val notification = Notification()
                    notification.dateCreated = Date()
                    notification.message = "Error encountered in Task: ${task.taskNumber}"
                    notification.title = task.taskNumber
                    notification.referenceId = Integer.toString(task.mobileTaskId)
                    notification.type = NotificationType.TaskError
                    notification.isClickable = true
                    notification.screenId = data.id
                    notificationDataSource.createNotification(notification)
                    Logger.d(TAG, "Successfully created notification for ${task.toLogString()}")
                }
            }

            override fun onFailure(e: Exception) {
                Logger.e(TAG, "Notification not created for $taskActionUpdateDetail. Failed to retrieve TaskScreen by URL : $url.", e)
            }
        })
    }

    /**
     * Applies the flag to each detail, then always reports a response whose statusChange is true
     * if at least one detail actually changed. This runs at the start of every batch and after a
     * failed upload, so it adds to the onSuccess calls the caller receives.
     */
    private fun setPendingFlag(taskActionUpdateDetails: List<TaskActionUpdateDetail>, isPending: Boolean) {
        Logger.i(TAG, "Setting pending sync flag of $taskActionUpdateDetails task(s) to $isPending")
        var statusChange = false
        for (actionUpdateDetail in taskActionUpdateDetails) {
            val success = setPendingFlag(actionUpdateDetail, isPending)
            if (success) statusChange = true
        }
        useCaseCallback?.onSuccess(UseCaseResponse(TaskUploadUseCaseResponse(statusChange)))
    }

    /**
     * Returns false and changes nothing when the detail already has the target flag or its task's
     * isPendingSubmit equals it. Otherwise the task becomes Started when pending or Ready when
     * not, and both rows are saved. Only marking pending stamps lastSyncDate. For example, with
     * target true, isPending false and no task, the comparison on the null task is false, so the
     * detail is saved and true is returned.
     */
    private fun setPendingFlag(taskActionUpdateDetail: TaskActionUpdateDetail, isPending: Boolean): Boolean {
        if (taskActionUpdateDetail.isPending == isPending || taskActionUpdateDetail.task?.isPendingSubmit == isPending)
            return false

        if (taskActionUpdateDetail.task != null) {
            taskActionUpdateDetail.task!!.syncStatus = if (isPending) Task.SyncStatus.Started else Task.SyncStatus.Ready
            updateNoCascade(taskActionUpdateDetail.task!!)
        }

        taskActionUpdateDetail.isPending = isPending
        if (isPending)
            taskActionUpdateDetail.lastSyncDate = Date()
        saveTaskActionUpdateDetail(taskActionUpdateDetail)

        return true
    }

    private fun saveTaskActionUpdateDetail(taskActionUpdateDetail: TaskActionUpdateDetail) {
        taskActionUpdateDetailDataSource.saveTaskActionUpdateDetail(taskActionUpdateDetail, SaveTaskActionUpdateDetailCallback(taskActionUpdateDetail))
    }

    /**
     * Each access creates a new list and runs two queries whose callbacks append to it, the first
     * query's rows first. executeUseCase reads it once per run.
     */
    private val taskActionUpdateDetails: MutableList<TaskActionUpdateDetail>
        get() {
            val pendingTaskActionUpdateDetails = mutableListOf<TaskActionUpdateDetail>()

            taskActionUpdateDetailDataSource.find(false, false, PendingTaskActionUpdateDetailsCallback(pendingTaskActionUpdateDetails))
            taskActionUpdateDetailDataSource.find(true, false, FailedTaskActionUpdateDetailsCallback(pendingTaskActionUpdateDetails))

            return pendingTaskActionUpdateDetails
        }

    /**
     * Asks the web for the stubs of tasks currently assigned and keeps only details that may still
     * be sent. The callback assumes the stub list is not null.
     */
    private fun checkTaskActionUpdateDetailByStubs(taskActionUpdateDetails: List<TaskActionUpdateDetail>) {
        Logger.d(TAG, "Checking with Web currently assigned task(s).")
        taskDataSource.findAllTaskStubs(object : LoadDataCallback<List<TaskStub>> {

            override fun onSuccess(data: List<TaskStub>?) {
                val currentlyAssignedIds = hashMapOf<String, TaskStub>()
                for (stub in data!!) {
                    currentlyAssignedIds[stub.id] = stub
                }

                val uploadTaskUpdates = mutableListOf<TaskActionUpdateDetail>()
                val response = TaskUploadUseCaseResponse()
                for (actionUpdateDetail in taskActionUpdateDetails) {
                    val taskId = actionUpdateDetail.taskId
                    // A detail without a taskId is always sent. A detail whose taskId has no stub
                    // is reported as unassigned and is neither sent nor deleted here.
                    if (taskId == null)
                        uploadTaskUpdates.add(actionUpdateDetail)
                    else if (currentlyAssignedIds[taskId] == null)
                        response.addUnAssignedTask(actionUpdateDetail)
                    else
                        uploadTaskUpdates.add(actionUpdateDetail)
                }

                // When every detail was unassigned, the unassigned list is reported without any
                // upload.
                if (uploadTaskUpdates.isNotEmpty())
                    uploadTask(uploadTaskUpdates, response)
                else
                    useCaseCallback?.onSuccess(UseCaseResponse(response))
            }

            override fun onFailure(e: Exception) {
                useCaseCallback?.onFailure(Exception("Error while downloading task stubs.", e))
            }
        })
    }

    /**
     * Sends the first taskUploadBatchSize details and keeps the rest. For example, 25 details with
     * a batch size of 10 send 10, keep 15 and set hasMoreUpdates. Later batches run by calling
     * this again with the remainder and a fresh response, so each batch is reported on its own.
     */
    private fun uploadTask(taskActionUpdateDetails: List<TaskActionUpdateDetail>, responseData: TaskUploadUseCaseResponse = TaskUploadUseCaseResponse()) {
        val prepareTaskActionUpdates = taskActionUpdateDetails.take(remoteConfigDataSource.taskUploadBatchSize)
        val remainingTasks = taskActionUpdateDetails.drop(remoteConfigDataSource.taskUploadBatchSize)
        responseData.hasMoreUpdates = remainingTasks.isNotEmpty()
        Logger.i(TAG, "Uploading ${remoteConfigDataSource.taskUploadBatchSize}/${taskActionUpdateDetails.size} task.")
        // Pending is set on the whole batch before cleaning. Details that cleaning removes are
        // therefore deleted after already being marked pending.
        setPendingFlag(prepareTaskActionUpdates, true)

        // Can shorten the batch and changes the tasks in place. It must run before collecting
        // attachments.
        val uploadTaskUpdates = prepareTaskActionUpdates.prepareRequest()

        // Runs on the cleaned list, so details held back for empty files add no files to the
        // request.
        val taskAttachments: RequestTaskAttachment = uploadTaskUpdates.getAllAttachment()

        // When cleaning leaves no detail, no request is made and this call ends here.
        if (uploadTaskUpdates.isNotEmpty()) {
            Logger.i(
                TAG,
                "No. of taskActionUpdateDetails to be submitted : ${uploadTaskUpdates.size}. " +
                        "No. of photo from Forms Or Remarks : ${taskAttachments.photoFields.size}. " +
                        "No. of e-signature : ${taskAttachments.eSignatures.size}. " +
                        "No. of attachments from task ${taskAttachments.taskAttachments.size}" +
                        "No of attachments for Attachment Submission ${taskAttachments.taskAttachmentMap.size} "
            )
            val request = TaskUploadRequest(uploadTaskUpdates, taskAttachments)
            taskDataSource.uploadTask(request, object : LoadDataCallback<List<TaskActionUpdateResult>> {
                override fun onSuccess(data: List<TaskActionUpdateResult>?) {
                    // An empty reply returns without calling useCaseCallback, and the batch
                    // details stay marked pending.
                    if (data.isNullOrEmpty()) {
                        Logger.e(TAG, "Web returned an empty response.")
                        return
                    }

                    // Attachment cleanup covers every entry in the map for this batch and runs
                    // before the per-detail results are handled.
                    if (isAttachmentSubmissionImplemented) {
                        handleAttachmentResult(
                            attachments = taskAttachments.taskAttachmentMap,
                        )
                    }
                    val response = handleResult(uploadTaskUpdates, data, responseData)
                    // The next batch starts before this batch's response is delivered.
                    if (response.hasMoreUpdates)
                        uploadTask(remainingTasks)
                    useCaseCallback?.onSuccess(UseCaseResponse(response))
                }

                override fun onFailure(e: Exception) {
                    // The attachments keep their local paths, so the next run sends them again.
                    if (responseData.hasMoreUpdates)
                        uploadTask(remainingTasks)
                    // Clearing the pending flags also sends a statusChange response through
                    // onSuccess, before the failure is reported together with hasMoreUpdates.
                    setPendingFlag(uploadTaskUpdates, false)
                    useCaseCallback?.onFailure(TaskUploadException(responseData.hasMoreUpdates, e))
                }
            })
        }
    }

    /**
     * Appends the first query's rows to the getter's shared list. On failure it only logs, and the
     * list keeps whatever it already holds.
     */
    private inner class PendingTaskActionUpdateDetailsCallback(
        private val pendingTaskActionUpdateDetails: MutableList<TaskActionUpdateDetail>
    ) : LoadDataCallback<List<TaskActionUpdateDetail>> {

        override fun onSuccess(data: List<TaskActionUpdateDetail>?) {
            if (!data.isNullOrEmpty())
                pendingTaskActionUpdateDetails.addAll(data)
        }

        override fun onFailure(e: Exception) {
            Logger.e(TAG, "Cannot proceed with syncing. Error occurred while querying all pending TaskActionUpdateDetails.", e)
        }
    }

    /**
     * Same append for the second query, so its rows come after the first query's rows in the
     * shared list.
     */
    private inner class FailedTaskActionUpdateDetailsCallback(
        private val pendingTaskActionUpdateDetails: MutableList<TaskActionUpdateDetail>
    ) : LoadDataCallback<List<TaskActionUpdateDetail>> {

        override fun onSuccess(data: List<TaskActionUpdateDetail>?) {
            if (!data.isNullOrEmpty())
                pendingTaskActionUpdateDetails.addAll(data)
        }

        override fun onFailure(e: Exception) {
            Logger.e(TAG, "Cannot proceed with syncing. Error occurred while querying all failed TaskActionUpdateDetails.", e)
        }
    }

    /**
     * Carries the full generic type List<TaskActionUpdateDetail> so GsonUtil can serialise the
     * batch for the failure log.
     */
    private class TaskActionUpdateDetailListType : TypeToken<List<TaskActionUpdateDetail>>()

    /**
     * This callback and the ones below ignore success and only log failures. A failed save,
     * update, purge or delete never stops the flow or reaches useCaseCallback.
     */
    private class TaskUploadUseCaseFieldsCallback : LoadDataCallback<List<FormField>> {
        override fun onSuccess(data: List<FormField>?) {
        }

        override fun onFailure(e: Exception) {
            Logger.e(TAG, "Error while saving form fields.", e)
        }
    }

    /**
     * Keeps the task so that a failed update can name it in the log.
     */
    private class UpdateNoCascadeCallback(private val task: Task) : LoadDataCallback<Task> {
        override fun onSuccess(data: Task?) {
        }

        override fun onFailure(e: Exception) {
            Logger.e(TAG, "Error while updating ${task.toLogString()}", e)
        }
    }

    private class PurgeCallback(
        private val taskActionUpdateDetail: TaskActionUpdateDetail
    ) : LoadDataCallback<TaskActionUpdateDetail> {
        override fun onSuccess(data: TaskActionUpdateDetail?) {
        }

        override fun onFailure(e: Exception) {
            Logger.e(TAG, "Error while purging $taskActionUpdateDetail", e)
        }
    }

    private class UpdateNotificationStatusCallback : LoadDataCallback<Void> {
        override fun onSuccess(data: Void?) {
        }

        override fun onFailure(e: Exception) {
            Logger.e(TAG, "Error while updating notification status.", e)
        }
    }

    private class SaveTaskActionUpdateDetailCallback(
        private val taskActionUpdateDetail: TaskActionUpdateDetail
    ) : LoadDataCallback<TaskActionUpdateDetail> {
        override fun onSuccess(data: TaskActionUpdateDetail?) {
        }

        override fun onFailure(e: Exception) {
            Logger.e(TAG, "Error while saving $taskActionUpdateDetail", e)
        }
    }

    /**
     * Logs failures of the photo-row deletion started by handleAttachmentResult.
     */
    private class HandleAttachmentDeletePhotoCallback : LoadDataCallback<Void> {
        override fun onSuccess(data: Void?) {
        }

        override fun onFailure(e: Exception) {
            Logger.e(TAG, "Error while deleting submitted photos.", e)
        }
    }

    /**
     * Logs failures of the local file deletion started by handleAttachmentResult.
     */
    private class HandleAttachmentDeleteFileCallback : LoadDataCallback<List<String>> {
        override fun onSuccess(data: List<String>?) {
        }

        override fun onFailure(e: Exception) {
            Logger.e(TAG, "Error while deleting submitted files.", e)
        }
    }

    /**
     * Logs failures when handleAttachmentResult saves the attachments with their local paths
     * cleared.
     */
    private class HandleAttachmentSaveCallback : LoadDataCallback<List<TaskAttachment>> {
        override fun onSuccess(data: List<TaskAttachment>?) {
        }

        override fun onFailure(e: Exception) {
            Logger.e(TAG, "Error while saving attachments.", e)
        }
    }

    /**
     * Gathers every file to send for the batch into one RequestTaskAttachment. Task attachments
     * come first, then form fields, then remark attachments. Details without a task add nothing.
     */
    private fun List<TaskActionUpdateDetail>.getAllAttachment(): RequestTaskAttachment {
        val requestTaskAttachment = RequestTaskAttachment()
        for (actionUpdateDetail in this) {
            val task = actionUpdateDetail.task
            val attachments = task?.attachments
            // Replaces the task's attachment list with a mutable copy; a null list stays null.
            task?.attachments = attachments?.toMutableList()
            if (task != null) {
                task.getMobileAttachments(requestTaskAttachment)
                task.getField(requestTaskAttachment)
                task.getRemarksAttachment(requestTaskAttachment)
                actionUpdateDetail.task = task
            }
        }
        return requestTaskAttachment
    }

    private fun Task.getAllAttachment(): List<TaskAttachment> {
        val allAttachment = mutableListOf<TaskAttachment>()
        this.remarks?.let { remarks ->
            for (remark in remarks) {
                val remarkAttachment = remark.attachment
                if (remarkAttachment != null && !TextUtils.isEmpty(remarkAttachment.mobileFileName)) allAttachment.add(
                    remarkAttachment
                )
            }
        }
        this.attachments?.let { attachments ->
            for (attachment in attachments) {
                if (!TextUtils.isEmpty(attachment.mobileFileName))
                    allAttachment.add(attachment)
            }
        }

        for (form in ArrayList(this.forms!!)) {
            if (form.fields != null) {
                for (field in form.fields!!) {
                    if (FieldType.ESIGNATURE.intValue == field.type || FieldType.PHOTO.intValue == field.type) {
                        field.attachment?.let { if (field.attachment!!.mobileFileName != null) allAttachment.add(field.attachment!!) }
                    }
                }
            }
        }
        return allAttachment
    }

    /**
     * Takes each remark attachment that has a mobileFileName. With the compat flag on and no
     * server id, it goes in the map under its fileName, which must not be null. In every other
     * case the local file is sent as a plain File.
     */
    private fun Task.getRemarksAttachment(attachments: RequestTaskAttachment) {
        if (this.remarks == null) {
            return
        }

        for (remark in this.remarks!!) {
            val remarkAttachment = remark.attachment
            if (remarkAttachment != null && !TextUtils.isEmpty(remarkAttachment.mobileFileName)) {
                val file = Uri.parse(remarkAttachment.mobileFileName)
                if (isAttachmentSubmissionImplemented && remarkAttachment.id == null) {
                    attachments.addToAllAttachments(remarkAttachment.fileName!!, remarkAttachment)
                } else attachments.addFile(File(file.path))
            }
        }
    }

    /**
     * Takes each task attachment that has a mobileFileName. With the compat flag on and no server
     * id, it goes in the map under its fileName, which must not be null. Otherwise it goes in the
     * taskAttachments list.
     */
    private fun Task.getMobileAttachments(attachments: RequestTaskAttachment) {
        if (this.attachments == null) {
            return
        }
        for (attachment in this.attachments!!) {
            if (!TextUtils.isEmpty(attachment.mobileFileName)) {
                if (isAttachmentSubmissionImplemented && attachment.id == null) {
                    attachments.addToAllAttachments(attachment.fileName!!, attachment)
                } else
                    attachments.addTaskAttachment(attachment = attachment)
            }
        }
    }

    /**
     * Only field attachments with a null id are considered. An e-signature field's mobileValue is
     * read as a photo id. A photo field needs an existing local file and a non-null fileName. With
     * the compat flag on, both kinds go in the map; otherwise the signature Photo or the File goes
     * in its own list.
     */
    private fun Task.getField(attachments: RequestTaskAttachment) {
        if (this.forms == null) {
            return
        }
        for (form in ArrayList(this.forms!!)) {
            for (field in form.fields!!) {
                val attachment = field.attachment
                if (attachment != null) {
                    if (attachment.id == null) {  // add only those photos etc.. that have not yet been posted to web
                        if (FieldType.ESIGNATURE.intValue == field.type) {
                            val value = field.mobileValue?.trim { it <= ' ' }
                            if (!TextUtils.isEmpty(value)) {
                                // The untrimmed mobileValue is parsed, so any non-numeric text
                                // throws NumberFormatException out of the upload.
                                val photo = photoDataSource.getPhoto(Integer.parseInt(field.mobileValue))
                                if (photo != null) {
                                    val photoKey = attachment.mobileFileName
                                    if (isAttachmentSubmissionImplemented && photoKey != null) {
                                        // Links the Photo to the attachment so that
                                        // handleAttachmentResult can delete that photo row after a
                                        // successful upload.
                                        attachment.photo = photo
                                        attachments.addToAllAttachments(photoKey, attachment)
                                    } else
                                        attachments.addSignature(photo)
                                }
                            }
                        } else if (FieldType.PHOTO.intValue == field.type) {
                            val imagePath = attachment.mobileFileName
                            val imageKey = attachment.fileName
                            // if the generated file is removed in the local storage or the [attachment.mobileFileName] is null
                            // we only add the task with files that exists/not-null
                            if (imagePath == null) {
                                Logger.w(TAG, "Image full path for field ${field.label} of task: ${this.toLogString()} no longer exists or filename is null.")
                                continue
                            }

                            val path = Uri.parse(imagePath).path
                            val file = if (path != null) File(path) else null
                            // A missing file or a null fileName skips the field with a warning
                            // instead of failing the batch.
                            if (file != null && file.exists() && imageKey != null) {
                                if (isAttachmentSubmissionImplemented) {
                                    attachments.addToAllAttachments(imageKey, attachment)
                                } else
                                    attachments.addFile(file)
                            } else {
                                Logger.w(TAG, "File :$imagePath of task: ${this.toLogString()} no longer exists or filename is null.")
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Cleaning runs first, so details removed for empty attachments get none of the later changes.
     */
    private fun List<TaskActionUpdateDetail>.prepareRequest(): List<TaskActionUpdateDetail> {
        // clean the data here
        val cleanedData = cleanEmptyAttachment(this)

        clearOptionsForRefDataFields(cleanedData)

        inflateWebCollections(cleanedData)

        setTaskDispatchTimeToZeroHours(cleanedData)
        return cleanedData
    }

    private fun inflateWebCollections(taskActionUpdateDetails: List<TaskActionUpdateDetail>) {
        for (actionUpdateDetail in taskActionUpdateDetails) {
            if (actionUpdateDetail.task == null) {
                continue
            }

            if (actionUpdateDetail.task!!.forms == null) {
                continue
            }

            for (form in ArrayList(actionUpdateDetail.task!!.forms!!)) {
                if (form.id != null) {
                    Logger.d(TAG, "Inflating web collection for form: " + form.id)
                }

                for (field in form.fields!!) {
                    if (field.required != null) {
                    }
                }
            }

        }
    }

    /**
     * Sets hour-of-day and seconds to zero in the device's default time zone, leaving minutes and
     * milliseconds as they are. For example, 14:35:20.500 becomes 00:35:00.500 on the same date.
     */
    private fun setTaskDispatchTimeToZeroHours(taskActionUpdateDetails: List<TaskActionUpdateDetail>) {
        for (actionUpdateDetail in taskActionUpdateDetails) {
            if (actionUpdateDetail.task == null) {
                continue
            }

            val dispatchDate = actionUpdateDetail.task!!.dispatchDate ?: continue

            val calendar = Calendar.getInstance()
            calendar.time = dispatchDate
            calendar.set(Calendar.HOUR_OF_DAY, 0)
            calendar.set(Calendar.SECOND, 0)
            actionUpdateDetail.task!!.dispatchDate = calendar.time
        }
    }

    /**
     * Holds back any task that has a missing or empty attachment file or signature. Such a task is
     * put OnHold and gets an error notification, and its detail row is deleted. The detail is also
     * left out of the returned list, matched by mobileId.
     */
    private fun cleanEmptyAttachment(taskActionUpdateDetails: List<TaskActionUpdateDetail>): List<TaskActionUpdateDetail> {
        val taskIdsToRemove = mutableListOf<Int>()
        for (actionUpdateDetail in taskActionUpdateDetails) {
            val task = actionUpdateDetail.task ?: continue
            val mobileEmpty = task.getEmptyMobileAttachments()
            val fieldsEmpty = task.getFieldsWithEmptyAttachment()
            val remarksEmpty = task.getRemarksWithEmptyAttachment()
            // The name is inverted: isEmpty is true when none of the three checks found an empty
            // attachment, and that is the case where the detail stays.
            val isEmpty = mobileEmpty.isNullOrEmpty() && fieldsEmpty.isNullOrEmpty() && remarksEmpty.isNullOrEmpty()
            if (!isEmpty) {
                task.syncStatus = Task.SyncStatus.OnHold
                updateNoCascade(task)
                createNotification(actionUpdateDetail)
                purge(actionUpdateDetail)
                taskIdsToRemove.add(actionUpdateDetail.mobileId)
            }
        }
        return if (taskIdsToRemove.isNotEmpty()) {
            // Filters by mobileId, so every detail sharing a removed mobileId is dropped with it.
            taskActionUpdateDetails.toMutableList().filter { it.mobileId !in taskIdsToRemove }
        } else {
            taskActionUpdateDetails
        }
    }

    /**
     * Runs the per-detail clearing below for every detail that has a task.
     */
    private fun clearOptionsForRefDataFields(taskActionUpdateDetails: List<TaskActionUpdateDetail>) {
        for (actionUpdateDetail in taskActionUpdateDetails) {
            if (actionUpdateDetail.task == null) {
                continue
            }

            clearOptionsForRefDataFields(actionUpdateDetail)
        }
    }

    /**
     * Gives every field with a non-blank refDataString an empty options list. It then rebuilds the
     * task's forms list. Forms whose fields list is null are not copied into the new list, so they
     * are dropped from the task. The Form and FormField objects themselves are reused.
     */
    private fun clearOptionsForRefDataFields(taskActionUpdateDetail: TaskActionUpdateDetail) {
        val forms = taskActionUpdateDetail.task!!.forms
        if (forms != null) {
            val formCloneList = ArrayList<Form>()
            for (form in forms) {
                val fields = ArrayList<FormField>()
                if (form.fields != null) {
                    for (field in form.fields!!) {
                        if (field.refDataString != null && !TextUtils.isEmpty(field.refDataString!!.trim { it <= ' ' })) {
                            // options of reference-data fields are not sent
                            field.options = ArrayList()
                        }
                        fields.add(field)
                    }
                    form.fields = fields
                    formCloneList.add(form)
                }
            }

            taskActionUpdateDetail.task!!.forms = formCloneList
        }
    }

    /**
     * Selects attachments that have a mobileFileName whose file is missing or zero bytes. Returns
     * null when the task has no attachment list.
     */
    private fun Task.getEmptyMobileAttachments(): MutableList<TaskAttachment>? {
        return this.attachments?.run {
            CollectionUtil.find(ArrayList(this), object : Filter<TaskAttachment> {
                override fun shouldAdd(t: TaskAttachment): Boolean {
                    if (TextUtils.isEmpty(t.mobileFileName)) return false
                    val file = Uri.parse(t.mobileFileName)
                    return isFileEmpty(file)
                }

            })
        }
    }

    /**
     * Checks only attachments marked isLocalAttachment. A photo field is empty when its
     * mobileFileName is null or its file is missing or zero bytes. An e-signature is empty when
     * mobileValue is blank, no photo row has that id, or the photo has no bytes. Returns null, not
     * an empty list, when nothing is empty.
     */
    private fun Task.getFieldsWithEmptyAttachment(): MutableList<TaskAttachment>? {
        if (this.forms == null) {
            Logger.w(TAG, "Empty task forms: ${this.toLogString()}")
            return null
        }

        val fields = mutableListOf<FormField>()
        for (form in ArrayList(this.forms!!))
            if (form.fields != null)
                for (field in form.fields!!) {
                    val attachment = field.attachment

                    var hasEmptyAttachment = false
                    if (attachment != null) {
                        val mobileFileName = attachment.mobileFileName
                        val mobileValue = field.mobileValue
                        val isPhotoFileEmpty = if (FieldType.PHOTO.intValue == field.type && field.attachment?.isLocalAttachment == true)
                            if (mobileFileName != null)
                                isFileEmpty(Uri.parse(mobileFileName))  // field is photo, and value is not null, check if the uri is empty
                            else
                                true  // field is photo, and value is null
                        else
                            false
                        val isSignatureFileEmpty = if (FieldType.ESIGNATURE.intValue == field.type && field.attachment?.isLocalAttachment == true) {
                            if (mobileValue.isNullOrBlank()){
                                true // field is e-signature, and value is null
                            } else {
                                // mobileValue is not blank here, but toInt still throws if it is
                                // not a number.
                                val filename = photoDataSource.getPhoto(mobileValue.toInt())
                                val imageByte = filename?.imageBytes
                                filename == null || imageByte == null || imageByte.isEmpty()
                            }
                        } else false
                        hasEmptyAttachment = isPhotoFileEmpty || isSignatureFileEmpty
                    }
                    if (hasEmptyAttachment) { fields.add(field) }
        }

        if (fields.isEmpty()) {
            return null
        } else {
            val attachments = mutableListOf<TaskAttachment>()
            for(field in fields) {
                val attachment = field.attachment
                if(attachment!= null){
                    attachments.add(attachment)
                }
            }
            return attachments
        }

    }

    /**
     * Runs only after a successful upload. For map entries that now have an id, it deletes the
     * linked photo row and the local file. It then clears mobileFileName on every entry in the
     * map, with or without an id, and saves them all.
     */
    private fun handleAttachmentResult(
        attachments: HashMap<String, TaskAttachment>,
        taskActionUpdateDetails: List<TaskActionUpdateDetail>? = null,
        taskActionUpdateResults: List<TaskActionUpdateResult>? = null,
        responseData: TaskUploadUseCaseResponse? = null
    ) {
        if (attachments.isEmpty()) return

        val photoIdsToDelete = mutableListOf<Int>()
        val photoFileToDelete = mutableListOf<String>()

        for (attachment in attachments.values) {
            if (attachment.id != null) {
                val photo = attachment.photo
                val photoId = photo?.id
                if (photo != null && photoId != null)
                    photoIdsToDelete.add(photoId)
                val mobileFileName = attachment.mobileFileName
                if (mobileFileName != null && mobileFileName.isNotEmpty())
                    photoFileToDelete.add(mobileFileName)
            }
        }

        if (photoIdsToDelete.isNotEmpty())
            photoDataSource.deletePhoto(photoIdsToDelete, HandleAttachmentDeletePhotoCallback())
        if (photoFileToDelete.isNotEmpty())
            fileDataSource.delete(photoFileToDelete, HandleAttachmentDeleteFileCallback())

        // Every attachment in the map is saved with a null path, so none of them is picked up
        // again by path-based collection.
        val updateAttachment = attachments.values.toMutableList()
        updateAttachment.forEach { it.mobileFileName = null }

        attachmentDataSource.saveAttachment(
            updateAttachment,
            HandleAttachmentSaveCallback()
        )
    }

    /**
     * Selects remark attachments whose mobileFileName is set but points at a missing or zero-byte
     * file. Returns null when the task has no remarks or none match.
     */
    private fun Task.getRemarksWithEmptyAttachment(): MutableList<TaskAttachment>? {
        val result = this.remarks?.run {
            val temp = mutableListOf<Remark>()
            for (remark in this) {
                val attachment = remark.attachment
                var hasEmptyRemarkAttachment = false
                if (attachment != null) {
                    hasEmptyRemarkAttachment = !TextUtils.isEmpty(attachment.mobileFileName) && (isFileEmpty(Uri.parse(attachment.mobileFileName)))
                }
                if (hasEmptyRemarkAttachment) temp.add(remark)
            }
            temp
        }

        return result?.run {
            if (result.isNotEmpty()) {
                val remarks = mutableListOf<Remark>()
                for (remark in result) {
                    if (remark.attachment != null) remarks.add(remark)
                }
                val attachments = mutableListOf<TaskAttachment>()
                for (remark in remarks) {
                    val attachment = remark.attachment
                    if (attachment != null) attachments.add(attachment)
                }

                attachments
            } else
                null
        }

    }

    /**
     * A file that does not exist and a file of zero bytes both count as empty. The URI must have a
     * path, because java.io.File rejects a null path.
     */
    internal fun isFileEmpty(uri: Uri): Boolean {
        val file = File(uri.path)
        return !file.exists() || file.length() == 0L
    }

    /**
     * Shared by both archive-or-delete paths in cleanup. It only logs the outcome.
     */
    class DeleteOrphanedTaskCallback : LoadDataCallback<List<Task>> {
        override fun onSuccess(data: List<Task>?) {
            Logger.i(TAG, "Successfully deleted orphaned task. Size: ${data?.size}")
        }

        override fun onFailure(e: Exception) {
            Logger.e(TAG, "Error while deleting orphaned task.", e)
        }
    }

    /**
     * Collects the outcome of one batch, or of the stub check, for the caller. statusChange is set
     * only by the list form of setPendingFlag, and hasMoreUpdates only by uploadTask.
     */
    class TaskUploadUseCaseResponse(val statusChange: Boolean? = false) {
        val failedTaskActionUpdates = mutableListOf<TaskActionUpdateDetail>()
        val forbiddenTaskActionUpdates = mutableListOf<TaskActionUpdateDetail>()
        val taskActionUpdatesForArchiving = mutableListOf<TaskActionUpdateDetail>()
        val taskActionUpdateDetailsForPurging = mutableListOf<TaskActionUpdateDetail>()
        val unAssignedTask = mutableListOf<TaskActionUpdateDetail>()
        var hasMoreUpdates = false

        fun addFailedTask(updateDetail: TaskActionUpdateDetail) {
            failedTaskActionUpdates.add(updateDetail)
        }

        fun addTaskActionUpdatesForArchiving(updateDetail: TaskActionUpdateDetail) {
            taskActionUpdatesForArchiving.add(updateDetail)
        }

        fun addActionUpdateDetailsForPurging(updateDetail: TaskActionUpdateDetail) {
            taskActionUpdateDetailsForPurging.add(updateDetail)
        }

        fun addUnAssignedTask(updateDetail: TaskActionUpdateDetail) {
            unAssignedTask.add(updateDetail)
        }

        fun addForbiddenTaskActionUpdates(updateDetail: TaskActionUpdateDetail) {
            forbiddenTaskActionUpdates.add(updateDetail)
        }
    }

    /**
     * Holds everything sent with one request. The map is filled only when the compat flag is on;
     * the three lists take the remaining signatures, task attachments and local files.
     */
    class RequestTaskAttachment {
        val eSignatures = mutableListOf<Photo>()
        val taskAttachments = mutableListOf<TaskAttachment>()
        val photoFields = mutableListOf<File>()
        val taskAttachmentMap = HashMap<String, TaskAttachment>()

        fun addSignature(photo: Photo) {
            eSignatures += photo
        }

        fun addFile(file: File) {
            photoFields.add(file)
        }

        fun addTaskAttachment(attachment: TaskAttachment) {
            taskAttachments.add(attachment)
        }

        /**
         * The first attachment stored under a file name is kept. For example, two attachments both
         * named "a.jpg" leave only the first in the map, and handleAttachmentResult later
         * processes only that one.
         */
        fun addToAllAttachments(fileName: String, attachment: TaskAttachment) {
            if (!taskAttachmentMap.contains(fileName))
                taskAttachmentMap[fileName] = attachment
        }
    }

    class FailedUploadException(val taskActionUpdateDetails: List<TaskActionUpdateDetail>) : Exception()

    companion object {
        /**
         * Shared by the nested callback classes, which are not inner classes and reach the tag
         * through the companion object.
         */
        internal const val TAG = "TaskUploadUseCase"
    }
}

/*
 * Uploads task updates saved on the device through a use case and acts on the result: it archives
 * uploaded updates, purges details for purged and unassigned tasks, and notifies the user and the
 * UI through broadcasts and error notifications. A run starts in runInBackground, and the handler
 * reports back through onSuccess or onFailure. The follow-up archive and delete use cases report
 * through their own anonymous callbacks. Another run is scheduled with runServiceInFuture unless
 * the upload reports more updates. The companion starts or cancels runs and looks up the scheduled
 * PendingIntent with request code 0 and an Intent for this class.
 */
package com.cynovio.holmes.service.intent

import android.app.PendingIntent
import android.content.Context
import android.content.Intent

import com.cynovio.holmes.commons.logs.Logger
import com.cynovio.holmes.commons.usecase.UseCase
import com.cynovio.holmes.commons.usecase.UseCaseCallback
import com.cynovio.holmes.commons.usecase.UseCaseHandler
import com.cynovio.holmes.commons.usecase.UseCaseNoPayload
import com.cynovio.holmes.commons.usecase.UseCaseRequest
import com.cynovio.holmes.commons.usecase.UseCaseResponse
import com.cynovio.holmes.data.source.local.SessionLocalDataSource
import com.cynovio.holmes.domain.usecase.task.TaskDeleteUseCase
import com.cynovio.holmes.domain.usecase.task.TaskUploadException
import com.cynovio.holmes.domain.usecase.task.TaskUploadUseCase
import com.cynovio.holmes.domain.usecase.task.TaskUploadUseCase.TaskUploadUseCaseResponse
import com.cynovio.holmes.model.repo.TaskActionUpdateDetail
import com.cynovio.holmes.presentation.LocationAwareApplication
import com.cynovio.holmes.util.InjectionCore
import com.cynovio.holmes.util.Navigator
import com.cynovio.holmes.util.NotificationManager
import com.cynovio.holmes.util.TaskNotificationManager

/**
 * Task Upload Service that uploads the task updates saved on the device to the server.
 * Based on the upload result it also:
 * 1. Archives uploaded task updates.
 * 2. Purges task updates and unassigned tasks.
 * 3. Notifies the user of unassigned tasks and of forbidden task updates.
 *
 * The service reschedules itself when there are no more updates to upload.
 */
class TaskUploadService : TaskIntentService(TAG), UseCaseCallback<UseCaseResponse<TaskUploadUseCaseResponse>> {

    /**
     * The three use cases are lazy, so each is built from the application context on first use and
     * then reused for the rest of this service instance.
     */
    private val context: Context = LocationAwareApplication.context
    private val useCaseHandler: UseCaseHandler = InjectionCore.provideUseCaseHandler()
    /**
     * Overwritten with a new TaskNotificationManager for each forbidden task that gets a
     * notification, so it holds only the last one created.
     */
    private var notificationManager: NotificationManager? = null
    private val taskArchiveUseCase by lazy { InjectionCore.provideTaskArchiveUseCase(context) }
    private val taskDeleteUseCase by lazy { InjectionCore.provideTaskDeleteUseCase(context) }
    private val taskUploadUseCase by lazy { InjectionCore.provideTaskUploadUseCase(context) }

    override fun onUnbind(intent: Intent?): Boolean {
        unregisterReceiver(forceStopReceiver)
        return super.onUnbind(intent)
    }

    /**
     * A session that is not logged in online returns here without calling runServiceInFuture, so
     * this path schedules no later run. Otherwise the upload runs with this service as its
     * callback.
     */
    override fun runInBackground(intent: Intent?) {
        Logger.d(TAG, "Start runInBackground()")
        val appSession = SessionLocalDataSource.getInstance()
        if (!appSession.isLoggedInOnline) {
            Logger.i(TAG, "User session is invalid.")
            return
        }
        useCaseHandler.execute(getTaskUploadUseCase(), this)
    }


    /**
     * A null response is treated as a finished batch and only schedules the next run. Results are
     * handled when statusChange is null or false, and are skipped only when it is true.
     */
    override fun onSuccess(response: UseCaseResponse<TaskUploadUseCaseResponse>?) {
        if (response == null) {
            runServiceInFuture(TaskUploadService::class.java)
            return
        }
        val taskUploadUseCaseResponse = response.responseValue
        if (taskUploadUseCaseResponse.statusChange != true) {
            handleTaskUpdateResult(taskUploadUseCaseResponse)
        }
        // When hasMoreUpdates is true, this method schedules nothing.
        if (!taskUploadUseCaseResponse.hasMoreUpdates) {
            runServiceInFuture(TaskUploadService::class.java)
        }
    }

    /**
     * Rescheduling is decided before the error is logged.
     */
    override fun onFailure(error: Exception) {
        handleFailedRequest(error)
        Logger.e(TAG, "Error occurred while uploading task", error)
    }

    /**
     * Unassigned tasks are passed both to purgeTask and to the user notification. Archiving and
     * each purge run as separate handler calls with their own callbacks.
     */
    private fun handleTaskUpdateResult(taskUploadUseCaseResponse: TaskUploadUseCaseResponse) {
        archive(taskUploadUseCaseResponse.taskActionUpdatesForArchiving)
        purgeTask(taskUploadUseCaseResponse.taskActionUpdateDetailsForPurging)
        purgeTask(taskUploadUseCaseResponse.unAssignedTask)
        notifyUserOfUnAssignedTask(taskUploadUseCaseResponse.unAssignedTask)
        notifyUserOfForbiddenResults(taskUploadUseCaseResponse.forbiddenTaskActionUpdates)
    }

    private fun notifyUserOfUnAssignedTask(taskActionUpdateDetails: List<TaskActionUpdateDetail>) {
        if (taskActionUpdateDetails.isEmpty()) {
            return
        }
        Logger.i(TAG, "Task removed from assigned $taskActionUpdateDetails")
        // The list's toString is broadcast, so task numbers 12 and 15 are sent as the single
        // string "[12, 15]".
        val taskNumbers = taskActionUpdateDetails.map { it.taskNumber }
        if (taskNumbers.isNotEmpty()) {
            sendBroadcast(TaskSyncUtil.createUnAssignTaskIntent(taskNumbers.toString()))
        }
    }

    /**
     * An empty list starts no delete. On success, a log entry is written only when the returned
     * updateDetails is non-null and non-empty. TASK_PURGED is broadcast once if at least one of
     * those details is online. For example, one offline and one online detail give one broadcast.
     * Only offline details give a log entry and no broadcast.
     */
    private fun purgeTask(taskActionUpdateDetails: List<TaskActionUpdateDetail>) {
        if (taskActionUpdateDetails.isEmpty()) {
            return
        }
        val request = TaskDeleteUseCase.Request.newInstanceWithUpdateDetails(taskActionUpdateDetails)
        useCaseHandler.execute(getTaskDeleteUseCase(), UseCaseRequest(request),
                object : UseCaseCallback<UseCaseResponse<TaskDeleteUseCase.Response>> {
                    override fun onSuccess(response: UseCaseResponse<TaskDeleteUseCase.Response>?) {
                        if (response == null) {
                            return
                        }

                        response.responseValue.updateDetails
                            ?.takeIf { it.isNotEmpty() }
                            ?.let { updateDetails ->
                                Logger.d(TAG, "Successfully purged ${response.responseValue.updateDetails} TaskActionUpdateDetail(s).")
                                updateDetails.find { it.isOnline }
                                        ?.let {
                                            sendBroadcast(TaskSyncUtil.createTaskSyncStatusIntent(TaskSyncChangeType.TASK_PURGED))
                                        }
                            }
                    }

                    // A failed delete is only logged and triggers no retry or reschedule.
                    override fun onFailure(error: Exception) {
                        Logger.e(TAG, "Failed to delete task update details.", error)
                    }
                })
    }

    /**
     * Archives the whole list in one request. A success sends one TASK_ARCHIVED broadcast for the
     * batch, whatever the response holds.
     */
    private fun archive(taskActionUpdateDetails: List<TaskActionUpdateDetail>) {
        if (taskActionUpdateDetails.isEmpty()) {
            return
        }

        useCaseHandler.execute(getTaskArchiveUseCase(), UseCaseRequest(taskActionUpdateDetails),
                object : UseCaseCallback<UseCaseResponse<Void>> {

                    override fun onSuccess(response: UseCaseResponse<Void>?) {
                        if (!taskActionUpdateDetails.isEmpty()) {
                            val taskNumbers = taskActionUpdateDetails.map { it.taskNumber }
                            Logger.i(TAG, "Task archive successful. Task number = $taskNumbers")
                            sendBroadcast(TaskSyncUtil.createTaskSyncStatusIntent(TaskSyncChangeType.TASK_ARCHIVED))
                        }
                    }

                    // A failed archive is logged with the affected task numbers and is not retried
                    // here.
                    override fun onFailure(error: Exception) {
                        val taskNumbers = taskActionUpdateDetails.map { it.taskNumber }
                        Logger.e(TAG, "Task archive failed. Task number = $taskNumbers. Error = $error", error)
                    }
                })
    }

    /**
     * A TaskUploadException reschedules only when it reports no more updates. Any other exception
     * always reschedules, so an unexpected error still leads to another run.
     */
    private fun handleFailedRequest(error: Exception) {
        if (error is TaskUploadException) {
            if (!error.hasMoreUpdates) {
                runServiceInFuture(TaskUploadService::class.java)
            }
        } else {
            runServiceInFuture(TaskUploadService::class.java)
        }
    }

    /**
     * Details whose task is null are dropped. A notification is sent for each remaining task only
     * while sessionPreferences.taskScreenId is non-blank.
     */
    private fun notifyUserOfForbiddenResults(forbiddenTaskActionUpdates: List<TaskActionUpdateDetail>) {
        forbiddenTaskActionUpdates.map { it.task }
            .filterNotNull()
            .forEach {
                if (sessionPreferences.taskScreenId.isNullOrBlank()) {
                    return@forEach
                }

                // Intentionally fails if the application is not a LocationAwareApplication.
                val navigator: Navigator? = (getApplication() as LocationAwareApplication).getNavigator()
                notificationManager = TaskNotificationManager(context, navigator)
                val taskNumber = it.taskNumber
                (notificationManager as TaskNotificationManager).sendErrorNotification(
                        "Error encountered in Task $taskNumber", "Task Error",
                        it.mobileTaskId, taskNumber)
            }

        // The FORBIDDEN broadcast goes out once for any non-empty list, even if every task was
        // null or skipped and no notification was sent.
        if (!forbiddenTaskActionUpdates.isEmpty()) {
            // Notify the UI about the forbidden task updates.
            sendBroadcast(TaskSyncUtil.createTaskSyncStatusIntent(TaskSyncChangeType.FORBIDDEN))
        }
    }

    @JvmName("typedTaskArchiveUseCase")
    private fun getTaskArchiveUseCase(): UseCase<UseCaseRequest<List<TaskActionUpdateDetail>>, UseCaseResponse<Void>> {
        return taskArchiveUseCase
    }

    @JvmName("typedTaskDeleteUseCase")
    private fun getTaskDeleteUseCase(): UseCase<UseCaseRequest<TaskDeleteUseCase.Request>, UseCaseResponse<TaskDeleteUseCase.Response>> {
        return taskDeleteUseCase
    }

    @JvmName("typedTaskUploadUseCase")
    private fun getTaskUploadUseCase(): UseCaseNoPayload<UseCaseRequest<Void>, UseCaseResponse<TaskUploadUseCase.TaskUploadUseCaseResponse>> {
        return taskUploadUseCase
    }

    companion object {
        internal val TAG = TaskUploadService::class.java.simpleName
        /**
         * With FLAG_NO_CREATE the platform returns null when no matching PendingIntent exists, so
         * a non-null result means a run is still scheduled.
         */
        private fun getCurrentPendingIntent(context: Context): PendingIntent? {
            val pendingIntent = PendingIntent.getService(context, 0,
                    Intent(context, TaskUploadService::class.java), PendingIntent.FLAG_NO_CREATE)
            return pendingIntent
        }

        /**
         * FLAG_UPDATE_CURRENT returns an existing PendingIntent or creates one, so cancel always
         * has an object to act on. Later FLAG_NO_CREATE lookups then return null.
         */
        private fun cancelCurrentPendingIntent(context: Context) {
            val pendingRetry = PendingIntent.getService(context, 0,
                    Intent(context, TaskUploadService::class.java), PendingIntent.FLAG_UPDATE_CURRENT)
            pendingRetry.cancel()
        }

        /**
         * Requires the app to be in focus. It drops any scheduled run and starts the service now.
         */
        fun startServiceImmediately(context: Context = LocationAwareApplication.context) {
            if (!SessionLocalDataSource.getInstance().isAppOnFocus) {
                Logger.w(TAG, "Cannot start service. App is not in focus.")
                return
            }
            cancelCurrentPendingIntent(context)
            context.startService(Intent(context, TaskUploadService::class.java))
        }

        /**
         * Starts the service only when no run is scheduled. also returns the non-null
         * PendingIntent after logging, so the elvis branch that starts the service is skipped.
         */
        fun startService(context: Context = LocationAwareApplication.context) {
            if (!SessionLocalDataSource.getInstance().isAppOnFocus) {
                Logger.w(TAG, "Cannot start service. App is not in focus.")
                return
            }
            getCurrentPendingIntent(context)
                    ?.also { Logger.d(TAG, "Cannot start service. A pending intent is already scheduled.") }
                    ?: context.startService(Intent(context, TaskUploadService::class.java))
        }

        /**
         * Only cancels the scheduled PendingIntent. It does not stop an instance that is already
         * running.
         */
        fun stopService(context: Context = LocationAwareApplication.context) {
            cancelCurrentPendingIntent(context)
        }
    }
}

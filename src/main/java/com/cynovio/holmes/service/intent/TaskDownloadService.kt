/*
 * Downloads the agent's tasks in the background and stops download runs from overlapping. A start
 * request must pass the focus check. Unless a PendingIntent for this service already exists, it
 * then reaches runInBackground, which runs TaskDownloadUseCase with this service as the callback.
 * onSuccess and onFailure clear the shared isDownloadInProgress flag, broadcast sync results, send
 * tasks marked for deletion to TaskDeleteUseCase and hand the class to runServiceInFuture. The
 * companion looks up the PendingIntent with request code 0, which lets startServiceImmediately and
 * stopService cancel the scheduled run.
 */
package com.cynovio.holmes.service.intent

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.IBinder

import com.cynovio.holmes.commons.data.source.remote.NetworkException
import com.cynovio.holmes.commons.extensions.exception.messageOrClassname
import com.cynovio.holmes.commons.logs.Logger
import com.cynovio.holmes.commons.usecase.UseCase
import com.cynovio.holmes.commons.usecase.UseCaseCallback
import com.cynovio.holmes.commons.usecase.UseCaseHandler
import com.cynovio.holmes.commons.usecase.UseCaseRequest
import com.cynovio.holmes.commons.usecase.UseCaseResponse
import com.cynovio.holmes.commons.util.HttpUtil
import com.cynovio.holmes.data.source.local.SessionLocalDataSource
import com.cynovio.holmes.domain.usecase.task.TaskDeleteUseCase
import com.cynovio.holmes.domain.usecase.task.TaskDownloadPermissionDeniedException
import com.cynovio.holmes.domain.usecase.task.TaskDownloadUseCase
import com.cynovio.holmes.model.repo.Task
import com.cynovio.holmes.presentation.LocationAwareApplication
import com.cynovio.holmes.util.InjectionCore

class TaskDownloadService : TaskIntentService(TAG), UseCaseCallback<UseCaseResponse<TaskDownloadUseCase.Response>> {

    private val context: Context = LocationAwareApplication.context
    /**
     * Set from each intent's extra. It is null when the intent itself is null, and null does not
     * equal false, so onSuccess then shows no toast.
     */
    private var isAutomaticallyTriggered: Boolean? = false

    private val useCaseHandler: UseCaseHandler by lazy {
        return@lazy InjectionCore.provideUseCaseHandler()
    }

    private val taskDownloadUseCase: UseCase<UseCaseRequest<String>, UseCaseResponse<TaskDownloadUseCase.Response>>
            by lazy {
        InjectionCore.provideTaskDownloadUseCase(context)
    }

    private val taskDeleteUseCase: UseCase<UseCaseRequest<TaskDeleteUseCase.Request>, UseCaseResponse<TaskDeleteUseCase.Response>>
            by lazy {
        InjectionCore.provideTaskDeleteUseCase(context)
    }

    override fun onBind(intent: Intent): IBinder? {
        // Each bind registers forceStopReceiver for the force-stop broadcast action.
        val filter = IntentFilter("com.cynovio.holmes.ACTION_FORCE_STOP")
        this.registerReceiver(forceStopReceiver, filter)

        return super.onBind(intent)
    }

    override fun runInBackground(intent: Intent?) {
        Logger.d(TAG, "Start runInBackground()")
        isAutomaticallyTriggered = intent?.getBooleanExtra(EXTRA_AUTOMATICALLY_TRIGGERED, false)
        val agentId = sessionPreferences.agentId
        // isDownloadInProgress lives in the companion, so this check works across service
        // instances. A second start while the first use case is still running only logs a message.
        if (agentId != null && !isDownloadInProgress) {
            isDownloadInProgress = true
            useCaseHandler.execute(taskDownloadUseCase, UseCaseRequest(agentId), this)
        } else if (agentId == null) {
            Logger.e(TAG, "AgentId is missing")
        } else if (isDownloadInProgress) {
            Logger.i(TAG, "Downloading of tasks did not proceed, pending downloading process is still in progress.")
        }
    }

    override fun onSuccess(response: UseCaseResponse<TaskDownloadUseCase.Response>?) {
        val responseValue = response?.responseValue
        // The flag is cleared before the response is examined, so a later start is not blocked
        // even if the handling below throws.
        isDownloadInProgress = false

        if (responseValue != null) {
            // Codes are compared by intValue. A success broadcasts DOWNLOAD_COMPLETED only when at
            // least one task was downloaded, so a run with 0 new tasks sends nothing.
            if (responseValue.taskDownloadResponseCode?.intValue == TaskDownloadUseCase.TaskDownloadResponseCode.DownloadSuccess.intValue) {
                if (responseValue.numOfTasksDownloadedWithSuccess > 0) {
                    sendBroadcast(TaskSyncUtil.createTaskSyncStatusIntent(TaskSyncChangeType.DOWNLOAD_COMPLETED))
                }
            } else if ((responseValue.taskDownloadResponseCode?.intValue == TaskDownloadUseCase.TaskDownloadResponseCode.FailedStubDownload.intValue ||
                            responseValue.taskDownloadResponseCode?.intValue == TaskDownloadUseCase.TaskDownloadResponseCode.NoStub.intValue)
                    && HttpUtil.isNetworkAvailable && isAutomaticallyTriggered == false) {
                // Reached only for FailedStubDownload or NoStub, with a network available and a
                // user-started run. startServiceImmediately passes false here, while startService
                // defaults to true and so never shows this toast.
                showToast(responseValue.taskDownloadResponseCode.stringValue)
            }

            // Deletion and rescheduling run for every non-null response value, whatever its code.
            // A null value skips both.
            deleteTasks(responseValue.tasksTobeDeleted)
            runServiceInFuture(TaskDownloadService::class.java)
        }
    }

    override fun onFailure(error: Exception) {
        // A failure also clears the flag and reschedules. Network and permission errors are logged
        // as warnings without a stack trace, and all other errors are logged with the exception.
        isDownloadInProgress = false
        runServiceInFuture(TaskDownloadService::class.java)

        when (error) {
            is NetworkException, is TaskDownloadPermissionDeniedException -> {
                Logger.w(TAG, "Error encountered in task download process: ${error.messageOrClassname()}")
            }
            else -> {
                Logger.e(TAG, "Error encountered in task download process: ${error.message}", error)
            }
        }
    }

    private fun deleteTasks(tasksToBeDeleted: List<Task>) {
        // An empty list skips the use case, so no empty unassign broadcast is sent.
        if (tasksToBeDeleted.isEmpty()) return

        val request = TaskDeleteUseCase.Request.newInstance(tasksToBeDeleted)
        useCaseHandler.execute(taskDeleteUseCase, UseCaseRequest(request), object : UseCaseCallback<UseCaseResponse<TaskDeleteUseCase.Response>> {
            override fun onSuccess(response: UseCaseResponse<TaskDeleteUseCase.Response>?) {
                val responseValue = response?.responseValue
                val taskNumbers = responseValue?.taskList?.map { it.taskNumber }
                // The broadcast carries the list's string form. For example, tasks 12 and 15 give
                // "[12, 15]", and a null response value gives "null".
                sendBroadcast(TaskSyncUtil.createUnAssignTaskIntent(taskNumbers.toString()))
            }

            override fun onFailure(error: Exception) {
                Logger.e(TAG, "Error deleting task by stubs.", error)
            }
        })
    }

    companion object {

        /**
         * Shared by all instances. runInBackground sets it, and both download callbacks clear it.
         */
        var isDownloadInProgress = false
        private const val EXTRA_AUTOMATICALLY_TRIGGERED = "com.cynovio.holmes.EXTRA_AUTOMATICALLY_TRIGGERED"
        private val TAG = TaskDownloadService::class.java.simpleName

        fun startService(context: Context = LocationAwareApplication.context, withoutUserInteraction: Boolean? = true) {
            if (!SessionLocalDataSource.getInstance().isAppOnFocus) {
                Logger.w(TAG, "Cannot start service. App is not in focus.")
                return
            }

            // FLAG_NO_CREATE returns null when no matching PendingIntent exists. Intent matching
            // ignores extras, so any scheduled run of this service blocks a new start here.
            if (getCurrentPendingIntent(context) == null) {
                val intent = Intent(context, TaskDownloadService::class.java)
                intent.putExtra(EXTRA_AUTOMATICALLY_TRIGGERED, withoutUserInteraction)
                context.startService(intent)
            } else {
                Logger.d(TAG, "Cannot start service. A pending intent is already scheduled.")
            }
        }

        fun startServiceImmediately(context: Context = LocationAwareApplication.context) {
            if (!SessionLocalDataSource.getInstance().isAppOnFocus) {
                Logger.w(TAG, "Cannot start service. App is not in focus.")
                return
            }

            // FLAG_UPDATE_CURRENT creates the PendingIntent if it is absent, so cancel always has
            // a non-null target, and the scheduled run is removed before the new start.
            cancelCurrentPendingIntent(context)

            val intent = Intent(context, TaskDownloadService::class.java)
            intent.putExtra(EXTRA_AUTOMATICALLY_TRIGGERED, false)
            context.startService(intent)
        }

        // Returns null when no download run is currently scheduled
        private fun getCurrentPendingIntent(context: Context): PendingIntent? {
            val intent = Intent(context, TaskDownloadService::class.java)
            return PendingIntent.getService(context, 0, intent, PendingIntent.FLAG_NO_CREATE)
        }

        private fun cancelCurrentPendingIntent(context: Context) {
            val intent = Intent(context, TaskDownloadService::class.java)
            val pendingIntent = PendingIntent.getService(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT)
            pendingIntent.cancel()
        }

        /**
         * Stopping only cancels the scheduled run. A download already executing still finishes,
         * and its callback still calls runServiceInFuture.
         */
        fun stopService(context: Context = LocationAwareApplication.context) {
            cancelCurrentPendingIntent(context)
        }
    }
}

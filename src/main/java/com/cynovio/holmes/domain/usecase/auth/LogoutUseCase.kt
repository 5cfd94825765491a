/*
 * Logs the user out after returning every pending sync record to an idle state. executeUseCase
 * resets task and TaskActionUpdateDetail flags, empties TaskQueue, then either asks the web
 * service to log out or goes straight to the success path. The use case is itself the callback for
 * that web call, so onSuccess and onFailure share the same teardown: both DAO factories are
 * closed, the template cache is cleared and the elapsed time is logged before the outcome is
 * forwarded.
 */
package com.cynovio.holmes.domain.usecase.auth

import com.cynovio.holmes.commons.data.source.LoadDataCallback
import com.cynovio.holmes.commons.logs.DurationCalculator
import com.cynovio.holmes.commons.logs.Logger
import com.cynovio.holmes.commons.usecase.UseCase
import com.cynovio.holmes.commons.usecase.UseCaseRequest
import com.cynovio.holmes.commons.usecase.UseCaseResponse
import com.cynovio.holmes.dao.DaoFactory
import com.cynovio.holmes.dao.auth.AuthDaoFactory
import com.cynovio.holmes.data.source.TaskActionUpdateDetailDataSource
import com.cynovio.holmes.data.source.TaskDataSource
import com.cynovio.holmes.data.source.local.TemplateLocalDataSource
import com.cynovio.holmes.data.source.remote.web.WebService
import com.cynovio.holmes.domain.usecase.TaskQueue
import com.cynovio.holmes.model.repo.Task
import com.cynovio.holmes.model.repo.Task.SyncStatus
import com.cynovio.holmes.model.repo.TaskActionUpdateDetail
import com.cynovio.holmes.presentation.LogoutEvent.Trigger
import com.cynovio.holmes.service.TaskSaveService

class LogoutUseCase(
    private val dao: DaoFactory,
    private val authDao: AuthDaoFactory,
    private val taskSaveService: TaskSaveService,
    private val taskDataSource: TaskDataSource,
    private val taskActionUpdateDetailDataSource: TaskActionUpdateDetailDataSource,
    private val webService: WebService
) : UseCase<UseCaseRequest<Trigger>, UseCaseResponse<Void>>(), LoadDataCallback<String> {

    /**
     * Set at the start of executeUseCase and read by both callbacks; the safe calls log "null" if
     * a callback runs before any start.
     */
    var durationCalculator: DurationCalculator? = null

    override fun executeUseCase(requestValues: UseCaseRequest<Trigger>) {
        durationCalculator = DurationCalculator().start()
        // Flags are reset before the queue is emptied and before either callback closes the DAO
        // factories.
        setPendingFlag()
        TaskQueue.popAll()
        // Only USER_INITIATED reaches the server; any other trigger is treated as a successful
        // logout with no response data.
        if (Trigger.USER_INITIATED == requestValues.requestValue) {
            webService.logout(this)
        } else {
            onSuccess(null)
        }
    }

    /**
     * The web response is ignored and the caller always receives null, matching the Void response
     * type.
     */
    override fun onSuccess(data: String?) {
        authDao.close()
        dao.close()
        TemplateLocalDataSource.clearServiceTypeTemplateCache()
        Logger.d("PerformanceLogger", "$TAG.executeUseCase: ${durationCalculator?.end()?.formattedTime}")
        useCaseCallback?.onSuccess(null)
    }

    /**
     * Runs the same teardown as onSuccess, so local state is cleared even when the server logout
     * fails; only the error is passed on.
     */
    override fun onFailure(e: Exception) {
        authDao.close()
        dao.close()
        TemplateLocalDataSource.clearServiceTypeTemplateCache()
        Logger.d("PerformanceLogger", "$TAG.executeUseCase: ${durationCalculator?.end()?.formattedTime}")
        Logger.e(TAG, "Web logout failed.", e)
        useCaseCallback?.onFailure(e)
    }

    private fun setPendingFlag() {
        // A null or empty result does nothing; otherwise each detail is marked not pending and its
        // task, if any, is marked Ready.
        taskActionUpdateDetailDataSource.find(true, object : LoadDataCallback<List<TaskActionUpdateDetail>> {
            override fun onSuccess(data: List<TaskActionUpdateDetail>?) {
                data?.takeIf { it.isNotEmpty() }?.let {
                    Logger.i(TAG, "Setting pending sync flag of ${it.size} TaskActionUpdateDetail(s) to false")
                    setPendingFlag(it, false)
                }
            }

            override fun onFailure(e: Exception) {
                Logger.e(TAG, "Error occurred while resetting pending flag for TaskActionUpdateDetail to false", e)
            }
        })
        // Every returned task becomes Ready whatever its previous status; a null list is skipped.
        taskDataSource.findAllTasksForSyncing(object : LoadDataCallback<List<Task>> {
            override fun onSuccess(data: List<Task>?) {
                data?.let {
                    Logger.i(TAG, "Setting pending sync flag of ${it.size} Task(s) to false")
                    it.forEach { task ->
                        task.syncStatus = SyncStatus.Ready
                        updateNoCascade(task)
                    }
                }
            }

            override fun onFailure(e: Exception) {
                Logger.e(TAG, "Error occurred while resetting pending flag for Task to false", e)
            }
        })
    }

    private fun setPendingFlag(taskActionUpdateDetails: List<TaskActionUpdateDetail>, isPending: Boolean) {
        taskActionUpdateDetails.forEach {
            setPendingFlag(it, isPending)
        }
    }

    /**
     * With isPending false the linked task becomes Ready, with true it becomes Started; a detail
     * without a task still has its own flag saved.
     */
    private fun setPendingFlag(taskActionUpdateDetail: TaskActionUpdateDetail, isPending: Boolean) {
        val task = taskActionUpdateDetail.task
        task?.let {
            it.syncStatus = if (isPending) {
                SyncStatus.Started
            } else {
                SyncStatus.Ready
            }
            updateNoCascade(it)
        }
        taskActionUpdateDetail.isPending = isPending
        saveTaskActionUpdateDetail(taskActionUpdateDetail)
    }

    /**
     * Uses updateNoRecurse, so only the task itself is written; the outcome is only logged and
     * never reaches the use case callback.
     */
    private fun updateNoCascade(task: Task) {
        taskDataSource.updateNoRecurse(task, object : LoadDataCallback<Task> {
            override fun onSuccess(data: Task?) {
                Logger.d(TAG, "Successfully saved task ${task.toLogString()}")
            }

            override fun onFailure(e: Exception) {
                Logger.e(TAG, "Failed to save task ${task.toLogString()}", e)
            }
        })
    }

    /**
     * As with task updates, a failed save is only logged, so logout continues regardless.
     */
    private fun saveTaskActionUpdateDetail(taskActionUpdateDetail: TaskActionUpdateDetail) {
        taskActionUpdateDetailDataSource.saveTaskActionUpdateDetail(taskActionUpdateDetail,
            object : LoadDataCallback<TaskActionUpdateDetail> {
                override fun onSuccess(data: TaskActionUpdateDetail?) {
                    Logger.d(TAG, "Successfully saved TaskActionUpdateDetail for ${taskActionUpdateDetail.taskNumber}")

                }

                override fun onFailure(e: Exception) {
                    Logger.e(TAG, "Error while saving TaskActionUpdateDetail for ${taskActionUpdateDetail.taskNumber}",
                        e)
                }
            })
    }

    companion object {
        /**
         * Simple class name used as the log tag and as the prefix of the performance log line.
         */
        private val TAG = LogoutUseCase::class.java.simpleName
    }
}

/*
 * Deletes archived tasks older than the retention setting, running on the IntentService worker
 * thread. onHandleIntent reads the retention days and asks the task data source for archived
 * tasks: all of them when the setting is 0, otherwise those matched against a cutoff date. It
 * hands the result to deleteTasks, which runs the delete use case through the use case handler.
 * Outcomes are only logged; nothing is returned or broadcast, and callers start the work through
 * startServiceFrom.
 */
package com.cynovio.holmes.service.intent

import android.app.IntentService
import android.content.Context
import android.content.Intent
import com.cynovio.holmes.commons.data.source.LoadDataCallback
import com.cynovio.holmes.commons.logs.Logger
import com.cynovio.holmes.commons.usecase.UseCaseCallback
import com.cynovio.holmes.commons.usecase.UseCaseRequest
import com.cynovio.holmes.commons.usecase.UseCaseResponse
import com.cynovio.holmes.data.source.local.SessionLocalDataSource
import com.cynovio.holmes.data.source.local.SettingsLocalDataSource
import com.cynovio.holmes.domain.usecase.task.TaskDeleteUseCase
import com.cynovio.holmes.model.repo.Task
import com.cynovio.holmes.util.InjectionCore
import java.util.Calendar
import java.util.Date

/**
 * Intent service to purge task with status 'archived' and date before mobile.history.retention.days
 * setting.
 */
class TaskPurgeIntentService : IntentService(TAG) {

    private val context: Context = this
    private val settingsPreferences = SettingsLocalDataSource.getInstance()
    /**
     * Nullable; when it is null the safe calls below skip the query, so no purge happens and only
     * the start line is logged.
     */
    private val taskDataSource = InjectionCore.provideTaskDataSource(context)
    private val useCaseHandler = InjectionCore.provideUseCaseHandler()
    private val taskDeleteUseCase = InjectionCore.provideTaskDeleteUseCase(context)

    override fun onHandleIntent(intent: Intent?) {
        Logger.d(TAG, "Start [TaskPurgeIntentService]")
        val purgeRetentionDays = settingsPreferences.mobileHistoryRetentionDaysBeforePurge

        // A value of 0 means no retention window at all, so every archived task is a candidate
        // regardless of its date.
        if (purgeRetentionDays == 0) {
            //Purge all archived Task
            Logger.d(TAG, "Mobile purging retention days is 0. Purging all archived task")
            taskDataSource?.findAllArchivedTask(object : LoadDataCallback<List<Task>> {

                override fun onSuccess(data: List<Task>?) {
                    // Null or empty results are filtered inside deleteTasks, so no extra check is
                    // needed here.
                    deleteTasks(data)
                }

                override fun onFailure(exception: Exception) {
                    Logger.e(TAG, "Task purging not performed. Error while finding task to archive.", exception)
                }
            })
        } else {
            val calendar = Calendar.getInstance()
            calendar.time = Date()
            // The cutoff is now minus the retention days, at the same time of day. With 30,
            // Calendar rolls back across month boundaries as needed, and this instant is what the
            // log line reports.
            calendar.add(Calendar.DAY_OF_MONTH, -purgeRetentionDays)
            taskDataSource?.findAllArchivedTask(calendar.time, object : LoadDataCallback<List<Task>> {

                override fun onSuccess(data: List<Task>?) {
                    // Empty or null lists are dropped here, so the purge log line only appears
                    // when there is something to delete.
                    data?.takeIf { it.isNotEmpty() }?.let {
                        Logger.d(TAG, "Purging all task(s) archived before ${calendar.time}.")
                        deleteTasks(it)
                    }
                }

                override fun onFailure(exception: Exception) {
                    Logger.e(TAG, "Task purging not performed. Error while finding task to archive.", exception)
                }
            })
        }
    }

    private fun deleteTasks(data: List<Task>?) {
        data?.takeIf { it.isNotEmpty() }?.let {
            // The whole list goes into one delete request, so a single use case run handles every
            // task found.
            val request = TaskDeleteUseCase.Request.newInstance(it, true)
            useCaseHandler.execute(taskDeleteUseCase,
                    UseCaseRequest(request),
                    object : UseCaseCallback<UseCaseResponse<TaskDeleteUseCase.Response>> {
                        override fun onSuccess(response: UseCaseResponse<TaskDeleteUseCase.Response>?) {
                            // Counts the tasks listed in the use case response, treating a missing
                            // response or list as 0. The end log is written only for a positive
                            // count.
                            val count = response?.responseValue?.taskList?.count() ?: 0

                            if(count > 0) {
                                Logger.i(TAG, "End [TaskPurgeIntentService]. Count: $count")
                            }
                        }

                        override fun onFailure(error: Exception) {
                            //Just log
                            Logger.e(TAG, "Error while purging task.", error)
                        }
                    }
            )
        }
    }

    companion object {

        val TAG = TaskPurgeIntentService::class.java.simpleName

        fun startServiceFrom(context: Context) {
            val sessionPreferences = SessionLocalDataSource.getInstance()

            // The service is not started at all unless the session flag says the app is in focus.
            if (sessionPreferences.isAppOnFocus) {
                val intent = Intent(context, TaskPurgeIntentService::class.java)
                context.startService(intent)
            }
        }

    }
}

/*
 * Clears out finished task actions and moves their tasks into history. For each
 * TaskActionUpdateDetail in the request that is online, has a task and has a positive purge
 * retention setting, it deletes the status logs and audit logs stored under its mobileId and the
 * detail record itself, then archives the task through TaskArchiveHelper. Entries that fail any of
 * these checks are left untouched. Every data-source failure is only logged, so the use case
 * reports success once the loop ends, whatever happened to each entry.
 */
package com.cynovio.holmes.domain.usecase.task

import com.cynovio.holmes.commons.data.source.LoadDataCallback
import com.cynovio.holmes.commons.logs.Logger
import com.cynovio.holmes.commons.usecase.UseCase
import com.cynovio.holmes.commons.usecase.UseCaseRequest
import com.cynovio.holmes.commons.usecase.UseCaseResponse
import com.cynovio.holmes.data.source.SettingsDataSource
import com.cynovio.holmes.data.source.TaskActionUpdateDetailDataSource
import com.cynovio.holmes.data.source.TaskAuditLogDataSource
import com.cynovio.holmes.data.source.TaskDataSource
import com.cynovio.holmes.data.source.TaskStatusLogDataSource
import com.cynovio.holmes.model.repo.TaskActionUpdateDetail

class TaskArchiveUseCase(
    private val settingsDataSource: SettingsDataSource,
    private val taskDataSource: TaskDataSource,
    private val taskStatusLogDataSource: TaskStatusLogDataSource,
    private val taskAuditLogDataSource: TaskAuditLogDataSource,
    private val taskActionUpdateDetailDataSource: TaskActionUpdateDetailDataSource
) : UseCase<UseCaseRequest<List<TaskActionUpdateDetail>>, UseCaseResponse<Void>>() {

    companion object {
        val TAG = TaskArchiveUseCase::class.java.simpleName
    }

    /**
     * Built with its own default dependencies from InjectionCore, not with the settings and task
     * sources passed to this use case.
     */
    private val taskArchiveHelper = TaskArchiveHelper()

    override fun executeUseCase(requestValues: UseCaseRequest<List<TaskActionUpdateDetail>>) {
        requestValues.requestValue.apply {
            (this as List<TaskActionUpdateDetail>).forEach {
                val task = it.task
                // Example: if mobileHistoryRetentionDaysBeforePurge is 0, no entry is deleted or
                // archived, yet success is still reported.
                if (it.isOnline &&
                    task != null &&
                    settingsDataSource.mobileHistoryRetentionDaysBeforePurge > 0
                ) {
                    // The deletions are started before archiving, but whether they finish first
                    // depends on the data sources.
                    delete(it)
                    taskArchiveHelper.archive(task)
                }
            }
        }
        // Called with null because the response carries no data; nothing is reported when no
        // callback is set.
        useCaseCallback?.onSuccess(null)
    }

    private fun delete(taskActionUpdateDetail: TaskActionUpdateDetail) {
        // Computed once so all three log messages name the task the same way.
        val taskPrettyPrint = taskActionUpdateDetail.task?.toLogString()
        // The three deletions run independently, and a failure in one does not stop the others.
        taskStatusLogDataSource.deleteByTaskActionId(
            taskActionUpdateDetail.mobileId,
            object : LoadDataCallback<Void> {
                override fun onSuccess(data: Void?) {
                    Logger.d(
                        TAG, "Successfully deleted status logs for $taskPrettyPrint"
                    )
                }

                override fun onFailure(e: Exception) {
                    Logger.e(
                        TAG,
                        "Error occurred while deleting status logs for $taskPrettyPrint",
                        e
                    )
                }
            })
        taskAuditLogDataSource.deleteByTaskActionId(
            taskActionUpdateDetail.mobileId,
            object : LoadDataCallback<Void> {
                override fun onSuccess(data: Void?) {
                    Logger.d(
                        TAG,
                        "Successfully deleted audit logs for $taskPrettyPrint"
                    )
                }

                override fun onFailure(e: Exception) {
                    Logger.e(
                        TAG,
                        "Error occurred while deleting audit logs for $taskPrettyPrint",
                        e
                    )
                }
            })
        taskActionUpdateDetailDataSource.delete(taskActionUpdateDetail,
            object : LoadDataCallback<TaskActionUpdateDetail> {
                override fun onSuccess(data: TaskActionUpdateDetail?) {
                    Logger.d(
                        TAG,
                        "Successfully deleted task action update detail for $taskPrettyPrint"
                    )
                }

                override fun onFailure(e: Exception) {
                    Logger.e(
                        TAG,
                        "Error occurred while deleting task action update detail for $taskPrettyPrint",
                        e
                    )
                }
            })
    }
}

/*
 * Undoes the latest action on a batch of tasks. It marks every task OnHold and saves them, then
 * for each task deletes its latest status log and latest audit log and aligns its
 * TaskActionUpdateDetail with whatever status log remains. Every data-source call is asynchronous,
 * and a shared counter and flag collapse the counted results into one reported outcome.
 * executeUseCase resets that state before starting any call, so no callback can decrement a stale
 * count. Results of the TaskActionUpdateDetail calls are only logged and never affect the outcome.
 */
package com.cynovio.holmes.domain.usecase.task

import com.cynovio.holmes.commons.data.source.LoadDataCallback
import com.cynovio.holmes.commons.logs.Logger
import com.cynovio.holmes.commons.usecase.UseCase
import com.cynovio.holmes.commons.usecase.UseCaseRequest
import com.cynovio.holmes.commons.usecase.UseCaseResponse
import com.cynovio.holmes.data.source.TaskActionUpdateDetailDataSource
import com.cynovio.holmes.data.source.TaskAuditLogDataSource
import com.cynovio.holmes.data.source.TaskDataSource
import com.cynovio.holmes.data.source.TaskStatusLogDataSource
import com.cynovio.holmes.model.repo.Task
import com.cynovio.holmes.model.repo.TaskActionUpdateDetail
import com.cynovio.holmes.model.repo.TaskStatusLog
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger

/**
 * Holds per-run completion state in instance fields, and executeUseCase overwrites that state on
 * each run.
 */
class UndoActionUseCase(private val taskActionUpdateDetailDataSource: TaskActionUpdateDetailDataSource, private val taskDataSource: TaskDataSource, private val taskStatusLogDataSource: TaskStatusLogDataSource, private val taskAuditLogDataSource: TaskAuditLogDataSource) : UseCase<UseCaseRequest<UndoActionUseCase.Request>, UseCaseResponse<Void>>() {
    /**
     * Number of counted results still awaited; complete reports success when it reaches zero.
     */
    private val pending = AtomicInteger()
    /**
     * Set once an outcome has been sent, so the callback receives at most one result per run.
     */
    private val reported = AtomicBoolean()

    override fun executeUseCase(requestValues: UseCaseRequest<Request>) {
        // Null when setTask was never called on the request.
        val task = requestValues.requestValue.getTask()

        // A null or empty list has nothing to undo and reports success at once.
        if (task == null || task.isEmpty()) {
            useCaseCallback?.onSuccess(null)
            return
        }

        // The OnHold save is issued before any log deletion; success is reported once the save
        // and all log deletions finish, or the first failure is reported instead.
        pending.set(task.size * 2 + 1)
        // With three tasks the counter starts at 7: one for the save plus a status-log result and
        // an audit-log result per task. Clearing reported lets this run report even after an
        // earlier run already did.
        reported.set(false)
        updateTaskIsReadyForSync(task)

        // Delete action related logs
        for (taskItem in task) {
            deleteLogs(taskItem)
        }
    }

    /**
     * Starts two independent chains for one task, status log and audit log, each contributing
     * exactly one counted result.
     */
    private fun deleteLogs(task: Task) {

        // The newest remaining log is looked up only after this deletion succeeds, so the lookup
        // sees the state after the latest entry is removed.
        taskStatusLogDataSource.deleteLatestStatusLog(task, object : LoadDataCallback<Void> {
            override fun onSuccess(data: Void?) {
                Logger.i(TAG, "Successfully deleted TaskStatusLog for cancelled action.")
                taskStatusLogDataSource.findLatestLogByMaxMobileId(task, object : LoadDataCallback<TaskStatusLog> {
                    override fun onSuccess(taskStatusLog: TaskStatusLog?) {
                        // Counts this task's status-log chain as done as soon as the remaining
                        // latest log is known, before the detail lookup starts, so overall success
                        // can be reported while detail calls are still running.
                        complete(null)
                        // The detail is looked up by web id when present, otherwise by
                        // mobileTaskId if positive; a task with neither gets no detail change.
                        if (task.id != null) {
                            taskActionUpdateDetailDataSource.findByWebId(task.id!!, object : LoadDataCallback<TaskActionUpdateDetail> {
                                override fun onSuccess(data: TaskActionUpdateDetail?) {
                                    if (taskStatusLog == null) {
                                        // no status log left, delete the action detail
                                        if (data != null) {
                                            taskActionUpdateDetailDataSource.delete(data, object : LoadDataCallback<TaskActionUpdateDetail> {
                                                override fun onSuccess(data: TaskActionUpdateDetail?) {
                                                    Logger.i(TAG, "Successfully deleted TaskActionUpdateDetail.")
                                                }

                                                override fun onFailure(e: Exception) {
                                                    Logger.e(TAG, "Error encountered while deleting TaskActionUpdateDetail", e)
                                                }
                                            })
                                        }
                                    } else {
                                        if (data != null) {
                                            // A status log still remains, so the detail copies the
                                            // action and online flag of that newest surviving log.
                                            data.action = taskStatusLog.action
                                            data.isOnline = taskStatusLog.isOnline

                                            taskActionUpdateDetailDataSource.saveTaskActionUpdateDetail(data, object : LoadDataCallback<TaskActionUpdateDetail> {
                                                override fun onSuccess(data: TaskActionUpdateDetail?) {
                                                    Logger.i(TAG, "Successfully updated TaskActionUpdateDetail.")
                                                }

                                                override fun onFailure(e: Exception) {
                                                    Logger.e(TAG, "Error encountered while saving TaskActionUpdateDetail", e)
                                                }
                                            })
                                        }
                                    }
                                }

                                override fun onFailure(e: Exception) {
                                    Logger.e(TAG, "Error encountered while searching for TaskActionUpdateDetail", e)
                                }
                            })
                        } else if (task.mobileTaskId > 0) {
                            taskActionUpdateDetailDataSource.findByMobileId(task.mobileTaskId, object : LoadDataCallback<TaskActionUpdateDetail> {
                                override fun onSuccess(data: TaskActionUpdateDetail?) {
                                    if (taskStatusLog == null) {
                                        // no status log left, delete the action detail
                                        if (data != null) {
                                            taskActionUpdateDetailDataSource.delete(data, object : LoadDataCallback<TaskActionUpdateDetail> {
                                                override fun onSuccess(data: TaskActionUpdateDetail?) {
                                                    Logger.i(TAG, "Successfully deleted TaskActionUpdateDetail.")
                                                }

                                                override fun onFailure(e: Exception) {
                                                    Logger.e(TAG, "Error encountered while deleting TaskActionUpdateDetail", e)
                                                }
                                            })
                                        }
                                    } else {
                                        if (data != null) {
                                            data.action = taskStatusLog.action
                                            data.isOnline = taskStatusLog.isOnline

                                            taskActionUpdateDetailDataSource.saveTaskActionUpdateDetail(data, object : LoadDataCallback<TaskActionUpdateDetail> {
                                                override fun onSuccess(data: TaskActionUpdateDetail?) {
                                                    Logger.i(TAG, "Successfully updated TaskActionUpdateDetail.")
                                                }

                                                override fun onFailure(e: Exception) {
                                                    Logger.e(TAG, "Error encountered while saving TaskActionUpdateDetail", e)
                                                }
                                            })
                                        }
                                    }
                                }

                                override fun onFailure(e: Exception) {
                                    Logger.e(TAG, "Error encountered while searching for TaskActionUpdateDetail", e)
                                }
                            })
                        }
                    }

                    // The deletion already succeeded here, yet the lookup failure still fails the
                    // whole run.
                    override fun onFailure(e: Exception) {
                        Logger.e(TAG, "Error encountered while querying for TaskStatusLog", e)
                        complete(e)
                    }
                })
            }

            // The lookup and detail work are skipped for this task when deletion fails.
            override fun onFailure(e: Exception) {
                Logger.e(TAG, "Error encountered while trying to delete TaskStatusLog.", e)
                complete(e)
            }
        })

        // Runs alongside the status-log chain rather than after it; its result is the task's
        // second counted step.
        taskAuditLogDataSource.deleteLatestLogByMaxMobileId(task, object : LoadDataCallback<Void> {
            override fun onSuccess(data: Void?) {
                Logger.i(TAG, "Successfully deleted TaskAuditLog for cancelled action.")
                complete(null)
            }

            override fun onFailure(e: Exception) {
                Logger.e(TAG, "Error encountered while trying to delete TaskAuditLog", e)
                // Audit log failures share the single outcome with status log and save results.
                complete(e)
            }
        })
    }

    /**
     * Success results decrement the counter; a failure result is reported immediately without
     * touching it.
     */
    private fun complete(e: Exception?) {
        if (e != null) {
            // Only the first failure reaches the callback; later failures are dropped.
            if (reported.compareAndSet(false, true)) useCaseCallback?.onFailure(e)
        } else if (pending.decrementAndGet() == 0 && reported.compareAndSet(false, true)) {
            // Fires when the last counted success arrives, e.g. the seventh of 7. If a failure was
            // already reported, the counter still reaches zero but this call is skipped.
            useCaseCallback?.onSuccess(null)
        }
    }

    /**
     * Sets OnHold on the caller's Task objects in place before saving, so the passed-in list
     * reflects the change even if the save fails.
     */
    private fun updateTaskIsReadyForSync(tasks: List<Task>) {
        for (task in tasks) {
            task.syncStatus = Task.SyncStatus.OnHold
        }

        // One save call covers the whole list, which is why the counter reserves a single slot for
        // it.
        taskDataSource.saveTask(tasks, object : LoadDataCallback<List<Task>> {
            override fun onSuccess(data: List<Task>?) {
                // Counts the save toward the single outcome.
                complete(null)
                Logger.i(TAG, "Successfully updated task")
            }

            override fun onFailure(e: Exception) {
                Logger.e(TAG, "Error encountered while trying to update task", e)
                complete(e)
            }
        })
    }

    /**
     * Mutable holder for the task list passed to executeUseCase.
     */
    class Request {
        private var tasks: List<Task>? = null

        fun setTask(tasks: List<Task>) {
            this.tasks = tasks
        }

        fun getTask(): List<Task>? {
            return tasks
        }
    }

    companion object {

        /**
         * Log tag used by every Logger call in this use case.
         */
        internal val TAG = "UndoActionUseCase";
    }
}

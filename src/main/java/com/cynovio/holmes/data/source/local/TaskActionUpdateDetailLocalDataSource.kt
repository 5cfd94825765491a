/*
 * Wraps a task action update detail DAO so that each synchronous database call reports its outcome
 * through a LoadDataCallback instead of returning or throwing. Every method runs its DAO call on
 * the caller's thread inside a try block, passes the result to onSuccess and routes any caught
 * exception to onFailure. The bulk delete methods keep looping after an item fails, log that item,
 * and report only once at the end. The task-based deletes choose between the web task id and the
 * mobile task id, and the list and single-task overloads rank those two ids differently.
 */
package com.cynovio.holmes.data.source.local

import com.cynovio.holmes.commons.data.source.LoadDataCallback
import com.cynovio.holmes.commons.logs.Logger
import com.cynovio.holmes.dao.TaskActionUpdateDetailDao
import com.cynovio.holmes.data.source.TaskActionUpdateDetailDataSource
import com.cynovio.holmes.model.repo.Task
import com.cynovio.holmes.model.repo.TaskActionUpdateDetail

/**
 * Task action update detail local data source implementation.
 */
class TaskActionUpdateDetailLocalDataSource
/**
 * Create new instance of [TaskActionUpdateDetailLocalDataSource].
 *
 * @param taskActionUpdateDetailDao Task action update detail DAO.
 */
(private val taskActionUpdateDetailDao: TaskActionUpdateDetailDao) : TaskActionUpdateDetailDataSource {

    override fun saveTaskActionUpdateDetail(taskActionUpdateDetail: TaskActionUpdateDetail,
                                            callback: LoadDataCallback<TaskActionUpdateDetail>) {
        try {
            taskActionUpdateDetailDao.save(taskActionUpdateDetail)
            // Because onSuccess sits inside the try, an exception thrown by the callback itself is
            // also caught and handed to onFailure, so one callback may receive both calls.
            callback.onSuccess(taskActionUpdateDetail)
        } catch (ex: Exception) {
            callback.onFailure(ex)
        }

    }

    // Uses the DAO's create rather than save, but reports success the same way: the object passed
    // in is handed back.
    override fun create(taskActionUpdateDetail: TaskActionUpdateDetail,
                        callback: LoadDataCallback<TaskActionUpdateDetail>) {
        try {
            taskActionUpdateDetailDao.create(taskActionUpdateDetail)
            callback.onSuccess(taskActionUpdateDetail)
        } catch (ex: Exception) {
            callback.onFailure(ex)
        }

    }

    // The DAO result goes to onSuccess without a check, so callers must handle whatever an empty
    // lookup returns.
    override fun findByWebId(taskId: String, callback: LoadDataCallback<TaskActionUpdateDetail>) {
        try {
            callback.onSuccess(taskActionUpdateDetailDao.findByWebTaskId(taskId))
        } catch (ex: Exception) {
            callback.onFailure(ex)
        }

    }

    override fun findByMobileId(mobileTaskId: Int, callback: LoadDataCallback<TaskActionUpdateDetail>) {
        try {
            callback.onSuccess(taskActionUpdateDetailDao.findByTaskMobileId(mobileTaskId))
        } catch (ex: Exception) {
            callback.onFailure(ex)
        }

    }

    override fun find(callback: LoadDataCallback<List<TaskActionUpdateDetail>>) {
        try {
            callback.onSuccess(taskActionUpdateDetailDao.findAll())
        } catch (ex: Exception) {
            callback.onFailure(ex)
        }

    }

    override fun find(id: Int,
                      callback: LoadDataCallback<TaskActionUpdateDetail>) {
        try {
            callback.onSuccess(taskActionUpdateDetailDao.find(id))
        } catch (ex: Exception) {
            callback.onFailure(ex)
        }

    }

    // Filters by both flags through the two-argument DAO query; the one-flag overload below
    // filters by pending state only.
    override fun find(isOnline: Boolean, isPending: Boolean,
                      callback: LoadDataCallback<List<TaskActionUpdateDetail>>) {
        try {
            callback.onSuccess(taskActionUpdateDetailDao.findAll(isOnline, isPending))
        } catch (ex: Exception) {
            callback.onFailure(ex)
        }

    }

    override fun find(isPending: Boolean, callback: LoadDataCallback<List<TaskActionUpdateDetail>>) {
        try {
            callback.onSuccess(taskActionUpdateDetailDao.findAll(isPending))
        } catch (ex: Exception) {
            callback.onFailure(ex)
        }

    }

    override fun delete(taskActionUpdateDetail: TaskActionUpdateDetail,
                        callback: LoadDataCallback<TaskActionUpdateDetail>) {
        try {
            // The DAO delete returns a count of affected rows, which is checked below.
            val result = taskActionUpdateDetailDao.delete(taskActionUpdateDetail)
            // A result of zero rows logs a warning and is reported through onFailure.
            if (result > 0) {
                callback.onSuccess(taskActionUpdateDetail)
            } else {
                Logger.w(TAG, "TaskActionUpdateDetail record not deleted.")
                callback.onFailure(Exception("TaskActionUpdateDetail record not deleted."))
            }
        } catch (ex: Exception) {
            callback.onFailure(ex)
        }

    }

    override fun delete(taskActionUpdateDetails: List<TaskActionUpdateDetail>,
                        callback: LoadDataCallback<List<TaskActionUpdateDetail>>) {
        // Holds only the most recent exception; if several items fail, each one is logged but only
        // the last reaches onFailure.
        var ex: Exception? = null

        for (detail in taskActionUpdateDetails) {
            try {
                // The returned row count is not inspected here, so an item that matches no row
                // still counts as deleted.
                taskActionUpdateDetailDao.delete(detail)
            } catch (e: Exception) {
                ex = e
                Logger.e(TAG, "Failed to delete task action update detail. Detail: $detail", e)
            }

        }

        if (ex != null) {
            callback.onFailure(ex)
        } else {
            // On success the input list is returned as given; an empty list skips the loop and
            // succeeds.
            callback.onSuccess(taskActionUpdateDetails)
        }
    }

    override fun deleteByTask(tasks: List<Task>, callback: LoadDataCallback<List<Task>>) {
        var ex: Exception? = null

        for (task in tasks) {
            try {
                // A task with neither a web id nor a positive mobile id throws here; the exception
                // is logged and the loop moves on to the next task.
                if (task.id == null && task.mobileTaskId <= 0) {
                    throw Exception("Cannot delete task. Web task id and mobile task id is not provided.")
                }
                // When both ids are present, the web task id is used.
                if (task.id != null) {
                    taskActionUpdateDetailDao.deleteByTaskId(task.id!!)
                } else if (task.mobileTaskId > 0) {
                    taskActionUpdateDetailDao.deleteByMobileTaskId(task.mobileTaskId)
                }
            } catch (e: Exception) {
                ex = e
                Logger.e(TAG, "Failed to delete task action update detail using web task id and mobile task id. task number: " + task.toLogString(), e)
            }

        }

        if (ex != null) {
            callback.onFailure(ex)
        } else {
            callback.onSuccess(tasks)
        }
    }

    override fun deleteByTask(task: Task, callback: LoadDataCallback<Task>) {
        try {
            // Unlike the list overload, this deletes by mobileTaskId whenever it is positive. The
            // web id is used only when the mobile id is not positive.
            if (task.mobileTaskId <= 0 && task.id != null) {
                taskActionUpdateDetailDao.deleteByTaskId(task.id!!)
            } else {
                // For example, mobileTaskId 0 with a null id reaches this branch and passes 0 to
                // the DAO.
                taskActionUpdateDetailDao.deleteByMobileTaskId(task.mobileTaskId)
            }
            callback.onSuccess(task)
        } catch (ex: Exception) {
            callback.onFailure(ex)
        }

    }

    companion object {

        /**
         * Log tag.
         */
        private val TAG = TaskActionUpdateDetailLocalDataSource::class.java.simpleName
    }
}

/*
 * Wraps each TaskStatusLogDao call in a try block and reports the outcome synchronously through
 * the given LoadDataCallback. Results, or null, go to onSuccess, and any exception goes to
 * onFailure. deleteLatestStatusLog chains onto findLatestLogByMaxMobileId through an inner
 * callback, so the lookup and the delete run in order on the caller's thread.
 */
package com.cynovio.holmes.data.source.local

import com.cynovio.holmes.commons.data.source.LoadDataCallback
import com.cynovio.holmes.dao.TaskStatusLogDao
import com.cynovio.holmes.data.source.TaskStatusLogDataSource
import com.cynovio.holmes.model.repo.Task
import com.cynovio.holmes.model.repo.TaskStatusLog

class TaskStatusLogLocalDataSource(private val taskStatusLogDao: TaskStatusLogDao) : TaskStatusLogDataSource {
    override fun create(taskStatusLog: TaskStatusLog, callback: LoadDataCallback<TaskStatusLog>) {
        try {
            taskStatusLogDao.create(taskStatusLog)
            callback.onSuccess(taskStatusLog)
        } catch (e: Exception) {
            callback.onFailure(e)
        }

    }

    /**
     * The delete runs inside the inner onSuccess, which findLatestLogByMaxMobileId calls within
     * its own try. A failing delete is therefore caught there and forwarded through the inner
     * onFailure to the caller.
     */
    override fun deleteLatestStatusLog(task: Task, callback: LoadDataCallback<Void>) {
        try {
            findLatestLogByMaxMobileId(task, object : LoadDataCallback<TaskStatusLog> {
                override fun onSuccess(data: TaskStatusLog?) {
                    if (data != null) {
                        taskStatusLogDao.delete(data)
                    }
                    // The caller gets success even when no log existed to delete.
                    callback.onSuccess(null)
                }

                override fun onFailure(e: Exception) {
                    callback.onFailure(e)
                }
            })
        } catch (e: Exception) {
            callback.onFailure(e)
        }

    }

    override fun deleteByTaskActionId(taskActionId: Int, callback: LoadDataCallback<Void>) {
        try {
            taskStatusLogDao.deleteByTaskActionId(taskActionId)
            callback.onSuccess(null)
        } catch (e: Exception) {
            callback.onFailure(e)
        }

    }

    /**
     * The server task id takes priority, and mobileTaskId is used only when it is positive. For
     * example, id null with mobileTaskId 7 queries by 7, while id null with mobileTaskId 0 returns
     * onSuccess(null) without touching the DAO.
     */
    override fun findLatestLogByMaxMobileId(task: Task, callback: LoadDataCallback<TaskStatusLog>) {
        try {
            if (task.id != null) {
                callback.onSuccess(taskStatusLogDao.findByTaskIdAndMaxMobileId(task.id!!))
            } else if (task.mobileTaskId > 0) {
                callback.onSuccess(taskStatusLogDao.findByMobileTaskIdAndMaxMobileId(task.mobileTaskId))
            } else {
                callback.onSuccess(null)
            }
        } catch (e: Exception) {
            callback.onFailure(e)
        }

    }

    override fun findByMobileTaskIdAndStatus(mobileTaskId: Int, taskStatus: String, callback: LoadDataCallback<TaskStatusLog>) {
        try {
            callback.onSuccess(taskStatusLogDao.findByMobileTaskIdAndStatus(mobileTaskId, taskStatus))
        } catch (e: Exception) {
            callback.onFailure(e)
        }

    }

    override fun findByTaskIdAndStatus(taskId: String, taskStatus: String, callback: LoadDataCallback<TaskStatusLog>) {
        try {
            callback.onSuccess(taskStatusLogDao.findByTaskIdAndStatus(taskId, taskStatus))
        } catch (e: Exception) {
            callback.onFailure(e)
        }

    }
}

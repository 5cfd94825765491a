/*
 * Adapts a task audit log DAO to callback-style calls. Each method runs its DAO work inside a try
 * block, reports success through the callback and turns any caught exception into onFailure.
 */
package com.cynovio.holmes.data.source.local

import com.cynovio.holmes.commons.data.source.LoadDataCallback
import com.cynovio.holmes.dao.TaskAuditLogDao
import com.cynovio.holmes.data.source.TaskAuditLogDataSource
import com.cynovio.holmes.model.repo.AuditLog
import com.cynovio.holmes.model.repo.Task

/**
 * Task audit log local data source implementation.
 */
class TaskAuditLogLocalDataSource
/**
 * Create new instance of [TaskAuditLogLocalDataSource].
 *
 * @param taskAuditLogDao Task audit log DAO.
 */
(private val taskAuditLogDao: TaskAuditLogDao) : TaskAuditLogDataSource {

    override fun create(auditLog: AuditLog, callback: LoadDataCallback<AuditLog>) {
        try {
            taskAuditLogDao.create(auditLog)
            callback.onSuccess(auditLog)
        } catch (ex: Exception) {
            callback.onFailure(ex)
        }

    }

    override fun deleteLatestLogByMaxMobileId(task: Task, callback: LoadDataCallback<Void>) {
        try {
            var log: AuditLog? = null
            // The web task id takes priority; the mobile id is used only when id is null and the
            // mobile id is positive. If neither applies, or no log is found, nothing is deleted
            // and success is still reported.
            if (task.id != null) {
                log = taskAuditLogDao.findByTaskIdAndMaxMobileId(task.id!!)
            } else if (task.mobileTaskId > 0) {
                log = taskAuditLogDao.findByMobileTaskIdAndMaxMobileId(task.mobileTaskId)
            }
            if (log != null) {
                taskAuditLogDao.delete(log)
            }
            callback.onSuccess(null)
        } catch (ex: Exception) {
            callback.onFailure(ex)
        }

    }

    override fun deleteByTaskActionId(taskActionId: Int, callback: LoadDataCallback<Void>) {
        try {
            val logList = taskAuditLogDao.findByTaskActionId(taskActionId)
            // Logs are deleted one at a time. An exception stops the loop and leaves earlier
            // deletions in place here, while an empty list simply succeeds.
            for (log in logList) {
                taskAuditLogDao.delete(log)
            }
            callback.onSuccess(null)
        } catch (ex: Exception) {
            callback.onFailure(ex)
        }

    }
}

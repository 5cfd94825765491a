/*
 * Implements the audit log contract by forwarding each of its three calls directly to a local data
 * source, passing the caller's callback through untouched.
 */
package com.cynovio.holmes.data.source

import com.cynovio.holmes.commons.data.source.LoadDataCallback
import com.cynovio.holmes.data.source.local.TaskAuditLogLocalDataSource
import com.cynovio.holmes.model.repo.AuditLog
import com.cynovio.holmes.model.repo.Task

/**
 * Unlike the other repositories here, the constructor is public and is typed on the concrete local
 * class, not on the interface.
 */
class TaskAuditLogRepository(private val taskAuditLogLocalDataSource: TaskAuditLogLocalDataSource) : TaskAuditLogDataSource {

    override fun create(auditLog: AuditLog, callback: LoadDataCallback<AuditLog>) {
        taskAuditLogLocalDataSource.create(auditLog, callback)
    }

    override fun deleteLatestLogByMaxMobileId(task: Task, callback: LoadDataCallback<Void>) {
        taskAuditLogLocalDataSource.deleteLatestLogByMaxMobileId(task, callback)
    }

    override fun deleteByTaskActionId(taskActionId: Int, callback: LoadDataCallback<Void>) {
        taskAuditLogLocalDataSource.deleteByTaskActionId(taskActionId, callback)
    }

    companion object {

        internal val TAG = "TaskAuditLogRepository"

        /**
         * Returns a fresh instance on each call, not a cached one.
         */
        fun getInstance(localDataSource: TaskAuditLogLocalDataSource): TaskAuditLogRepository {
            return TaskAuditLogRepository(localDataSource)
        }
    }
}

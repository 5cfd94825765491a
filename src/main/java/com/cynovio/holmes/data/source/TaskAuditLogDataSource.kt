/*
 * Declares the asynchronous audit log operations: creating one log, and two deletions, by task or
 * by task action id, whose callbacks carry Void.
 */
package com.cynovio.holmes.data.source

import com.cynovio.holmes.commons.data.source.LoadDataCallback
import com.cynovio.holmes.model.repo.AuditLog
import com.cynovio.holmes.model.repo.Task

interface TaskAuditLogDataSource {

    fun create(auditLog: AuditLog, callback: LoadDataCallback<AuditLog>)

    fun deleteLatestLogByMaxMobileId(task: Task, callback: LoadDataCallback<Void>)

    fun deleteByTaskActionId(taskActionId: Int, callback: LoadDataCallback<Void>)

}

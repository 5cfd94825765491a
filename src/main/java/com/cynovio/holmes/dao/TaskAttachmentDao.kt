/*
 * Declares storage for TaskAttachment rows with Int keys, fetched by task id, deleted as a list,
 * and run in batches.
 */
package com.cynovio.holmes.dao

import com.cynovio.holmes.model.repo.TaskAttachment
import java.sql.SQLException

interface TaskAttachmentDao : DaoTemplate<TaskAttachment, Int> {
    @Throws(SQLException::class)
    fun getTaskAttachments(taskId: Int): List<TaskAttachment>
    @Throws(SQLException::class)
    fun delete(attachmentList: List<TaskAttachment>): Int
    /**
     * Runs the given block as a batch task; no SQLException is declared.
     */
    fun callBatchTask(batchTasks: () -> Unit)
}

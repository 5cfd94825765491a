/*
 * Deletes a task attachment through the task attachment DAO from the inherited daoFactory. An
 * SQLException is logged and not rethrown, and a null factory or DAO skips the delete.
 */
package com.cynovio.holmes.service

import com.cynovio.holmes.commons.logs.Logger
import com.cynovio.holmes.model.repo.TaskAttachment
import java.sql.SQLException

@Deprecated("")
class AttachmentService : HolmesService() {

    companion object {
        private val TAG = AttachmentService::class.java.simpleName
    }

    fun delete(taskAttachment: TaskAttachment) {
        val daoFactory = daoFactory

        try {
            daoFactory?.taskAttachmentDao?.delete(taskAttachment)
        } catch (e: SQLException) {
            Logger.e(TAG, "Error saving task.", e)
        }

    }
}

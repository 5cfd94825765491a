/*
 * Stores task attachment records through TaskAttachmentDao and, on delete, removes both the
 * private file and its record, reporting results through LoadDataCallback. The batch save runs
 * inside the DAO's batch task, and the single save first saves the attachment's captured location
 * through AddressDao. Every delete path goes through the private deleteAttachment helper, which
 * removes the database row only after the file itself is gone.
 */
package com.cynovio.holmes.data.source.local

import android.content.Context
import com.cynovio.holmes.commons.data.source.LoadDataCallback
import com.cynovio.holmes.commons.logs.Logger
import com.cynovio.holmes.dao.AddressDao
import com.cynovio.holmes.dao.TaskAttachmentDao
import com.cynovio.holmes.data.source.AttachmentDataSource
import com.cynovio.holmes.model.repo.TaskAttachment
import com.cynovio.holmes.util.FileUtil
import java.sql.SQLException

class AttachmentLocalDataSource(private val context: Context,
                                private val attachmentDao: TaskAttachmentDao,
                                private val addressDao: AddressDao) : AttachmentDataSource {


    override fun saveAttachment(attachments: List<TaskAttachment>, callback: LoadDataCallback<List<TaskAttachment>>) {
        // All creates and saves run inside one callBatchTask call, and the callback is invoked
        // from inside that block.
        attachmentDao.callBatchTask {
            var isError = false
            var ex: Exception? = null
            // A failing attachment does not stop the loop: the rest are still written and only the
            // last exception is kept.
            for (attachment in attachments) {
                try {
                    if (attachment.mobileTaskAttachmentId == 0) {
                        attachmentDao.create(attachment)
                    } else {
                        attachmentDao.save(attachment)
                    }
                } catch (e: Exception) {
                    isError = true
                    ex = e
                }
            }
            // A single failure turns the whole call into onFailure, even though the other
            // attachments were written.
            if (!isError)
                callback.onSuccess(attachments)
            else
                callback.onFailure(ex as Exception)
        }
    }

    override fun saveAttachment(attachment: TaskAttachment, callback: LoadDataCallback<TaskAttachment>) {
        try {
            // The captured location is saved before the attachment, so if that save throws, the
            // attachment is not written.
            attachment.capturedLocation?.let { addressDao.save(it) }
            if (attachment.mobileTaskAttachmentId == 0) {
                attachmentDao.create(attachment)
            } else {
                attachmentDao.save(attachment)
            }
            callback.onSuccess(attachment)
        } catch (e: SQLException) {
            callback.onFailure(e)
        }
    }

    override fun deleteAttachment(attachment: TaskAttachment, callback: LoadDataCallback<Void>) {
        try {
            // A false result from the helper, for example when there is no file name, becomes a
            // generic failure rather than an exception.
            if (deleteAttachment(attachment)) {
                callback.onSuccess(null)
            } else {
                callback.onFailure(Exception("Failed to delete file or attachment"))
            }
        } catch (e: SQLException) {
            callback.onFailure(e)
        }
    }

    override fun findAttachment(attachmentId: Int, callback: LoadDataCallback<TaskAttachment>) {
        try {
            callback.onSuccess(attachmentDao.find(attachmentId))
        } catch (e: SQLException) {
            callback.onFailure(e)
        }
    }

    override fun deleteAttachment(attachments: List<TaskAttachment>, callback: LoadDataCallback<Void>) {
        var isError = false
        val errorFiles: MutableList<String> = mutableListOf()
        val exceptions: MutableList<Exception> = mutableListOf()
        // Each attachment is tried on its own, and the file names of the failures are collected
        // for one combined error message listing names and exceptions.
        attachments.forEach {
            try {
                if (!deleteAttachment(it))
                    throw Exception("Failed to delete file or attachment")
            } catch (e: Exception) {
                isError = true
                it.mobileFileName?.let { filename -> errorFiles.add(filename) }
                exceptions.add(e)
            }
        }
        if (!isError)
            callback.onSuccess(null)
        else
            callback.onFailure(Exception("Failed to delete attachment(s) : $errorFiles . Cause: $exceptions"))
    }

    /**
     * Returns true only when the file was deleted and exactly one row was removed; with no file
     * name it returns false without touching the database.
     */
    private fun deleteAttachment(attachment: TaskAttachment): Boolean {
        val fileLocation = attachment.mobileFileName
        if (fileLocation != null) {
            val fileDeleted = FileUtil.deletePrivateFile(fileLocation, context)
            // TODO: what should the system do if doesn't delete properly?
            if (!fileDeleted)
                Logger.w(TAG, "Delete of private file failed, file location: $fileLocation")
            // The row is kept when the file could not be deleted, so the record still refers to
            // the file that remains.
            val rowsDeleted = if (fileDeleted)
                attachmentDao.delete(attachment)
            else
                0
            val success = rowsDeleted == 1
            if (!success) {
                Logger.w(TAG, "No attachment was deleted: $fileLocation")
            }
            return success
        }
        return false
    }

    override fun findAttachmentByTaskId(taskId: Int, callback: LoadDataCallback<List<TaskAttachment>>) {
        try {
            callback.onSuccess(attachmentDao.getTaskAttachments(taskId))
        } catch (e: Exception) {
            callback.onFailure(e)
        }
    }


    companion object {

        internal val TAG: String = AttachmentLocalDataSource::class.java.simpleName

    }

}

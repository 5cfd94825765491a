package com.cynovio.holmes.data.source

import com.cynovio.holmes.commons.data.source.LoadDataCallback
import com.cynovio.holmes.model.repo.TaskAttachment

/**
 * Save and delete each come as single and list overloads; every result arrives through the
 * callback, not as a return value.
 */
interface AttachmentDataSource {

    /**
     * Save an attachment
     */
    fun saveAttachment(attachment: TaskAttachment, callback: LoadDataCallback<TaskAttachment>)

    /**
     * Save a list of attachment
     */
    fun saveAttachment(attachments: List<TaskAttachment>, callback: LoadDataCallback<List<TaskAttachment>>)

    /**
     * Find attachment by id
     */
    fun findAttachment(attachmentId: Int, callback: LoadDataCallback<TaskAttachment>)

    /**
     * Find attachment by task id
     */
    fun findAttachmentByTaskId(taskId: Int, callback: LoadDataCallback<List<TaskAttachment>>)

    /**
     * Delete attachment
     */
    fun deleteAttachment(attachment: TaskAttachment, callback: LoadDataCallback<Void>)

    /**
     * Delete attachment
     */
    fun deleteAttachment(attachments: List<TaskAttachment>, callback: LoadDataCallback<Void>)

}

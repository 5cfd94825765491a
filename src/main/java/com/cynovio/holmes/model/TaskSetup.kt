/*
 * Holds the allowed attachment file types and the per-file and total size limits.
 */
package com.cynovio.holmes.model

class TaskSetup {
    val attachmentFileTypes: List<AttachmentFileType>? = null
    val maxAttachmentFileSize: Int = 0
    val maxTotalAttachmentFileSize: Int = 0

}

/*
 * Resolves where an attachment's content can be read from and whether it carries a usable captured
 * location.
 */
package com.cynovio.holmes.util

import com.cynovio.holmes.data.source.local.SessionLocalDataSource
import com.cynovio.holmes.model.repo.TaskAttachment

object TaskAttachmentUtil {

    private val API_ATTACHMENT = "/api/attachment/{0}"

    /**
     * True only when a location exists and its isLatLngNotEmpty check passes.
     */
    fun isAttachmentLocationAvailable(attachment: TaskAttachment): Boolean {
        val location = attachment.capturedLocation
        return location != null && location.isLatLngNotEmpty
    }

    /**
     * A local attachment returns its mobile file name. Otherwise the session base URL and the
     * attachment id build the server path. Either value being null throws here.
     */
    fun getAttachmentUri(taskAttachment: TaskAttachment): String? {
        val attachmentUrl: String?
        if (taskAttachment.isLocalAttachment) {
            attachmentUrl = taskAttachment.mobileFileName
        }
        else {
            val baseUrl = SessionLocalDataSource.getInstance().baseUrl!!
            attachmentUrl = NetworkUtil.formatUrl(baseUrl, API_ATTACHMENT, taskAttachment.id!!)
        }
        return attachmentUrl
    }
}

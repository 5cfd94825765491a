/*
 * Sorts attachments newest first by upload time; a null t2 or a null t2 upload time throws
 * NullPointerException.
 */
package com.cynovio.holmes.presentation

import com.cynovio.holmes.model.repo.TaskAttachment

import java.util.Comparator

class TaskAttachmentComparator : Comparator<TaskAttachment> {
    override fun compare(t1: TaskAttachment?, t2: TaskAttachment?): Int {
        return t2?.uploadedDateTime?.compareTo(t1?.uploadedDateTime) ?: throw NullPointerException()
    }
}

/*
 * Contract for an event exposing a task attachment and an integer form field sequence number.
 */
package com.cynovio.holmes.broadcast.event

import com.cynovio.holmes.model.repo.TaskAttachment

interface DeleteTaskAttachmentEvent {
    val taskAttachment: TaskAttachment
    val formFieldSequenceNo: Int
}

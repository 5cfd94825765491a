/*
 * Bundles task action update details with their attachments as the single argument of
 * WebService.uploadTask.
 */
package com.cynovio.holmes.data.source.remote.web

import com.cynovio.holmes.domain.usecase.task.TaskUploadUseCase
import com.cynovio.holmes.model.repo.TaskActionUpdateDetail

data class TaskUploadRequest(val details: List<TaskActionUpdateDetail>, val attachments: TaskUploadUseCase.RequestTaskAttachment)

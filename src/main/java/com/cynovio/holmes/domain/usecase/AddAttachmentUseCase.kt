/*
 * Saves one task attachment through the attachment data source and reports the outcome to the use
 * case callback. The data source answers through an anonymous callback, and each answer becomes
 * one success or failure call on useCaseCallback.
 */
package com.cynovio.holmes.domain.usecase

import com.cynovio.holmes.commons.data.source.LoadDataCallback
import com.cynovio.holmes.commons.usecase.UseCase
import com.cynovio.holmes.commons.usecase.UseCaseRequest
import com.cynovio.holmes.commons.usecase.UseCaseResponse
import com.cynovio.holmes.data.source.AttachmentDataSource
import com.cynovio.holmes.model.repo.TaskAttachment

class AddAttachmentUseCase(private val attachmentDataSource: AttachmentDataSource) : UseCase<UseCaseRequest<TaskAttachment>, UseCaseResponse<TaskAttachment>>() {
	override fun executeUseCase(requestValues: UseCaseRequest<TaskAttachment>) {
		val taskAttachment = requestValues.requestValue

		attachmentDataSource.saveAttachment(taskAttachment, object : LoadDataCallback<TaskAttachment> {
			override fun onSuccess(data: TaskAttachment?) {
				// A saved attachment that comes back null is treated as a failure with a generic
				// exception, so callers never receive a response holding null.
				data?.let {
					useCaseCallback?.onSuccess(UseCaseResponse(it))
				} ?: useCaseCallback?.onFailure(Exception("Error encountered while creating new attachment."))
			}

			override fun onFailure(e: Exception) {
				useCaseCallback?.onFailure(e)
			}
		})
	}

	companion object {
		private const val TAG = "AddAttachmentUseCase"
	}
}

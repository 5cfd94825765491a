/*
 * Loads the attachments of one task, named by the integer id in the request, and relays the data
 * source's outcome to the use case callback.
 */
package com.cynovio.holmes.domain.usecase

import com.cynovio.holmes.commons.data.source.LoadDataCallback
import com.cynovio.holmes.commons.usecase.UseCase
import com.cynovio.holmes.commons.usecase.UseCaseRequest
import com.cynovio.holmes.commons.usecase.UseCaseResponse
import com.cynovio.holmes.data.source.AttachmentDataSource
import com.cynovio.holmes.model.repo.TaskAttachment

class GetAllAttachmentByTaskIdUseCase(private val attachmentDataSource: AttachmentDataSource) : UseCase<UseCaseRequest<Int>, UseCaseResponse<List<TaskAttachment>>>() {
	override fun executeUseCase(requestValues: UseCaseRequest<Int>) {
		val taskId = requestValues.requestValue

		attachmentDataSource.findAttachmentByTaskId(taskId, object : LoadDataCallback<List<TaskAttachment>> {
			override fun onSuccess(data: List<TaskAttachment>?) {
				// A null list is reported as a success with a null response rather than as a
				// failure, so the callback must handle null.
				data?.let {
					useCaseCallback?.onSuccess(UseCaseResponse(data))
				} ?: useCaseCallback?.onSuccess(null)
			}

			override fun onFailure(e: Exception) {
				useCaseCallback?.onFailure(e)
			}
		})
	}
}

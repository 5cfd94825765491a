/*
 * Looks up one attachment by the integer id carried in the request. It reports the attachment on
 * success, and a DataNotFoundException when the source finds nothing.
 */
package com.cynovio.holmes.domain.usecase.task

import com.cynovio.holmes.commons.data.source.LoadDataCallback
import com.cynovio.holmes.commons.usecase.UseCase
import com.cynovio.holmes.commons.usecase.UseCaseRequest
import com.cynovio.holmes.commons.usecase.UseCaseResponse
import com.cynovio.holmes.dao.DataNotFoundException
import com.cynovio.holmes.data.source.AttachmentDataSource
import com.cynovio.holmes.model.repo.TaskAttachment

class GetAttachmentUseCase(
        private val attachmentRepository : AttachmentDataSource

) : UseCase<UseCaseRequest<Int?>, UseCaseResponse<TaskAttachment>>() {

    override fun executeUseCase(requestValues: UseCaseRequest<Int?>) {
            // The request must carry an id: the cast throws on null before any lookup starts.
            val attachmentId = requestValues.requestValue as Int

        attachmentRepository.findAttachment(attachmentId, object : LoadDataCallback<TaskAttachment>{
            override fun onSuccess(data: TaskAttachment?) {
                // Only a found attachment is passed on as success; a missing one is a failure.
                if (data != null) {
                    useCaseCallback?.onSuccess(UseCaseResponse(data))
                } else {
                    useCaseCallback?.onFailure(DataNotFoundException("No attachment with id $attachmentId"))
                }
            }

            // Errors from the attachment source are forwarded unchanged rather than wrapped.
            override fun onFailure(exp: Exception) {
                useCaseCallback?.onFailure(exp)
            }

        })


    }

}

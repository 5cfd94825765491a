/*
 * Loads an attachment by id, sets its mobile file name from the request, and saves it, reporting
 * the saved attachment through the use case callback. The lookup and the save are nested
 * callbacks, so the save starts only after the lookup succeeds. A null request value, a missing
 * attachment or a null save result ends the call without notifying the callback.
 */
package com.cynovio.holmes.domain.usecase.task

import com.cynovio.holmes.commons.data.source.LoadDataCallback
import com.cynovio.holmes.commons.logs.Logger
import com.cynovio.holmes.commons.usecase.UseCase
import com.cynovio.holmes.commons.usecase.UseCaseRequest
import com.cynovio.holmes.commons.usecase.UseCaseResponse
import com.cynovio.holmes.data.source.AttachmentDataSource
import com.cynovio.holmes.model.repo.TaskAttachment

class UpdateAttachmentMobileFileNameUseCase (private val attachmentRepository: AttachmentDataSource): UseCase<UseCaseRequest<UpdateAttachmentMobileFileNameUseCase.Request>, UseCaseResponse<TaskAttachment>>() {

    companion object {
        /**
         * Tag for the Logger.e entries written by both failure paths.
         */
        internal val TAG = "UpdateAttachmentMobileFileNameUseCase"
    }

    public override fun executeUseCase(requestValues: UseCaseRequest<Request>) {
        val requestValue  = requestValues.requestValue

        if (requestValue != null) {

            attachmentRepository.findAttachment(requestValue.attachmentId, object : LoadDataCallback<TaskAttachment> {

                override fun onSuccess(taskAttachment: TaskAttachment?) {
                    if (taskAttachment != null) {
                        // Changes the loaded instance in place before saving it; if
                        // setMobileFileName was never called, null is written.
                        taskAttachment.mobileFileName = requestValue.getMobileFileName()

                        attachmentRepository.saveAttachment(taskAttachment, object: LoadDataCallback<TaskAttachment> {
                            override fun onSuccess(data: TaskAttachment?) {
                                if (data != null) {
                                    // Responds with the object the save returned, not the instance
                                    // changed above.
                                    useCaseCallback?.onSuccess(UseCaseResponse(data))
                                }
                            }

                            override fun onFailure(e: Exception) {
                                Logger.e(TAG, "Error while Saving Attachment", e)
                                useCaseCallback?.onFailure(e)
                            }
                        })
                    }
                }

                // Lookup and save failures are logged and passed on to useCaseCallback's onFailure.
                override fun onFailure(e: Exception) {
                    Logger.e(TAG, "Error while searching for attachment to be updated.", e)
                    useCaseCallback?.onFailure(e)
                }
            })
        }
    }

    /**
     * Request value for the UseCase
     *
     */
    class Request {
        /**
         * Defaults to 0 when never set, and the lookup uses it as given.
         */
        var attachmentId: Int = 0
        /**
         * Set only through setMobileFileName, which takes a non-null String, so null here means it
         * was never set.
         */
        private var mobileFileName: String? = null

        fun getMobileFileName(): String? = mobileFileName

        fun setMobileFileName(mobileFileName: String) {
            this.mobileFileName = mobileFileName
        }
    }

}

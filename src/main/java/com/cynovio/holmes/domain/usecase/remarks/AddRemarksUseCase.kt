/*
 * Builds a Remark from the request's message, attachment and task, stamps it with the current time
 * and the session user's name, and hands it to the remark data source with itself as the callback.
 * The data source reports back through onSuccess or onFailure, and both forward the result to the
 * use case callback held by the UseCase base.
 */
package com.cynovio.holmes.domain.usecase.remarks

import com.cynovio.holmes.commons.data.source.LoadDataCallback
import com.cynovio.holmes.commons.logs.Logger
import com.cynovio.holmes.commons.usecase.UseCase
import com.cynovio.holmes.commons.usecase.UseCaseRequest
import com.cynovio.holmes.commons.usecase.UseCaseResponse
import com.cynovio.holmes.data.source.RemarkDataSource
import com.cynovio.holmes.data.source.SessionValuesDataSource
import com.cynovio.holmes.model.repo.Remark
import com.cynovio.holmes.model.repo.Task
import com.cynovio.holmes.model.repo.TaskAttachment
import java.util.Date

class AddRemarksUseCase(private val sessionValuesDataSource: SessionValuesDataSource,
                        private val remarkDataSource: RemarkDataSource) : UseCase<UseCaseRequest<AddRemarksUseCase.Request>, UseCaseResponse<Remark>>(), LoadDataCallback<Remark> {

    override fun executeUseCase(requestValues: UseCaseRequest<Request>) {
        val requestValue = requestValues.requestValue
        // A request with neither a non-empty message nor an attachment is rejected before anything
        // is created; either one alone is enough.
        if (requestValue.message.isNullOrEmpty() && requestValue.attachment == null) {
            useCaseCallback?.onFailure(Exception("Message or attachment is required."))
            return
        }
        val remarks = Remark()
        remarks.message = requestValue.message
        remarks.attachment = requestValue.attachment
        remarks.task = requestValue.task
        remarks.timestamp = Date()
        // The author is last name, comma, space, first name, so lastName "A" and firstName "B"
        // give "A, B".
        remarks.author = "${sessionValuesDataSource.lastName}, ${sessionValuesDataSource.firstName}"
        remarkDataSource.createRemarks(remarks, this)
    }

    data class Request(val message: String? = null,
                       val attachment: TaskAttachment? = null,
                       val task: Task)

    companion object {
        internal val TAG = "AddRemarksUseCase"
    }

    override fun onSuccess(data: Remark?) {
        // A null result from the data source reaches the use case callback as neither success nor
        // failure.
        if (data != null) {
            useCaseCallback?.onSuccess(UseCaseResponse(data))
        }
    }

    override fun onFailure(e: Exception) {
        Logger.e(TAG, "Unable to save remarks.", e)
        useCaseCallback?.onFailure(e)
    }
}

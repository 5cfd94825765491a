/*
 * Loads unread messages from the message data source and hands them to the use case callback
 * wrapped in a UseCaseResponse, or passes on the data source's exception. The request object is
 * never consulted.
 */
package com.cynovio.holmes.domain.usecase.message

import com.cynovio.holmes.commons.data.source.LoadDataCallback
import com.cynovio.holmes.commons.usecase.UseCaseNoPayload
import com.cynovio.holmes.commons.usecase.UseCaseRequest
import com.cynovio.holmes.commons.usecase.UseCaseResponse
import com.cynovio.holmes.data.source.MessageDataSource
import com.cynovio.holmes.model.repo.Message

class GetAllUnreadMessagesUseCase (private val messageDataSource: MessageDataSource)
    : UseCaseNoPayload<UseCaseRequest<*>, UseCaseResponse<List<Message>>>(){

    /**
     * Executes the use case.
     */
    override fun executeUseCase() {
        messageDataSource.getAllUnreadMessage(
                object : LoadDataCallback<List<Message>?> {
                    /**
                     * Failure method callback
                     */
                    override fun onFailure(e: Exception) {

                        useCaseCallback?.onFailure(e)
                    }

                    /**
                     * Success method callback
                     */
                    override fun onSuccess(data: List<Message>?) {

                        // When the data source reports success with null, nothing is forwarded and
                        // the caller gets no result; an empty list is delivered as a normal
                        // success.
                        data?.let {
                            useCaseCallback?.onSuccess(UseCaseResponse<List<Message>>(it))
                        }
                    }
                })
    }
}

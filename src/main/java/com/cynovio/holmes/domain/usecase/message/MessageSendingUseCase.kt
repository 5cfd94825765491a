/*
 * Sends the message carried in the request through the message data source and returns the message
 * that the data source reports back. Outcomes reach the caller through useCaseCallback; if none is
 * set, they are discarded.
 */
package com.cynovio.holmes.domain.usecase.message

import com.cynovio.holmes.commons.data.source.LoadDataCallback
import com.cynovio.holmes.commons.usecase.UseCase
import com.cynovio.holmes.commons.usecase.UseCaseRequest
import com.cynovio.holmes.commons.usecase.UseCaseResponse
import com.cynovio.holmes.data.source.MessageDataSource
import com.cynovio.holmes.model.repo.Message

class MessageSendingUseCase(private val messageDataSource: MessageDataSource)
    : UseCase<UseCaseRequest<Message>, UseCaseResponse<Message>>(){

    override fun executeUseCase(requestValues: UseCaseRequest<Message>) {
        // A request whose requestValue is null fails at once through the elvis branch, without
        // contacting the data source.
        requestValues.requestValue?.let {message ->
            messageDataSource.sendMessage(message, object : LoadDataCallback<Message>{
                override fun onFailure(e: Exception) {
                    useCaseCallback?.onFailure(e)
                }

                /**
                 * Called when data has been loaded.
                 *
                 * @param data the message returned by the data source.
                 */
                override fun onSuccess(data: Message?) {
                    // A null message from the data source is swallowed, so neither success nor
                    // failure is reported.
                    data?.let{
                        useCaseCallback?.onSuccess(UseCaseResponse<Message>(it))
                    }
                }

            })
        } ?: useCaseCallback?.onFailure(Exception("No message was returned when trying to send a message."))
    }
}

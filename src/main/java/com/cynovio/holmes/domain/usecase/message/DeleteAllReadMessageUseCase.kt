/*
 * Asks the message data source to delete all read messages and relays the result to the use case
 * callback; there is no request payload, and success carries no response object.
 */
package com.cynovio.holmes.domain.usecase.message

import com.cynovio.holmes.commons.data.source.LoadDataCallback
import com.cynovio.holmes.commons.usecase.UseCaseNoPayload
import com.cynovio.holmes.commons.usecase.UseCaseRequest
import com.cynovio.holmes.commons.usecase.UseCaseResponse
import com.cynovio.holmes.data.source.MessageDataSource

class DeleteAllReadMessageUseCase(private val messageDataSource: MessageDataSource)
    : UseCaseNoPayload<UseCaseRequest<*>, UseCaseResponse<Void?>>() {

    companion object {
        internal val TAG = "DeleteAllReadMessageUseCase"
    }

    /**
     * Executes the use case.
     */
    override fun executeUseCase() {
        messageDataSource.deleteAllReadMessage(
                object : LoadDataCallback<Void?> {
                    /**
                     * Failure method callback
                     */
                    override fun onFailure(e: java.lang.Exception) {
                        // useCaseCallback must be set before executeUseCase runs, because the !!
                        // assertion throws a NullPointerException here otherwise.
                        useCaseCallback!!.onFailure(e)
                    }

                    /**
                     * Success method callback
                     */
                    override fun onSuccess(data: Void?) {
                        // Any data from the source is dropped and null is forwarded, matching the
                        // Void? response type.
                        useCaseCallback!!.onSuccess(null)
                    }
                }
        )
    }
}

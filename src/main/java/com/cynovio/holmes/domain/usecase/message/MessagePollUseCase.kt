package com.cynovio.holmes.domain.usecase.message

import com.cynovio.holmes.broadcast.event.MessageDownloadSuccessEvent
import com.cynovio.holmes.commons.broadcast.event.EventBusFactory
import com.cynovio.holmes.commons.data.source.LoadDataCallback
import com.cynovio.holmes.commons.logs.Logger
import com.cynovio.holmes.commons.usecase.UseCaseNoPayload
import com.cynovio.holmes.commons.usecase.UseCaseRequest
import com.cynovio.holmes.commons.usecase.UseCaseResponse
import com.cynovio.holmes.data.source.MessageDataSource
import com.cynovio.holmes.data.source.SessionValuesDataSource
import com.cynovio.holmes.data.source.local.SessionLocalDataSource
import com.cynovio.holmes.model.repo.Message

/**
 * Polls for unread messages and posts them on the event bus.
 */
class MessagePollUseCase(private val messsageDataSource: MessageDataSource,
                        private val sessionPreferences: SessionValuesDataSource
)
    : UseCaseNoPayload<UseCaseRequest<*>, UseCaseResponse<List<Message>>>() {

    companion object {
        private const val TAG = "MessagePollUseCase"
    }

    /**
     * Executes the use case.
     */
    override fun executeUseCase() {
        if(!SessionLocalDataSource.getInstance().isLoggedIn || !sessionPreferences.isMessagingEnabled) return

        messsageDataSource.downloadUnreadMessages(MessagePollCallback())
    }

    inner class MessagePollCallback: LoadDataCallback<List<Message>> {

        /**
         * Called when data has been loaded.
         *
         * @param result a `List` of messages downloaded from the server.
         */
        override fun onSuccess(result: List<Message>?) {
            if (result != null && !result.isEmpty()) {
                EventBusFactory.getInstance().getEventBus().post(object : MessageDownloadSuccessEvent {
                    override val messages: List<Message>? get() {
                        return result
                    }
                })
            }

        }

        /**
         * Called when an error has occurred
         *
         * @param e the [Exception] that occurred.
         */
        override fun onFailure(e: Exception) {
            Logger.e(TAG, "Error downloading messages: ", e)
        }
    }
}

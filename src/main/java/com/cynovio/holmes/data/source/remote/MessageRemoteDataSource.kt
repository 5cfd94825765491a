/*
 * Remote message source that passes downloads and sends straight to WebService with the caller's
 * callback. The two operations that only make sense on stored messages throw
 * NotImplementedException, so callers have to send those to a different source.
 */
package com.cynovio.holmes.data.source.remote

import com.cynovio.holmes.commons.data.source.LoadDataCallback
import com.cynovio.holmes.data.source.MessageDataSource
import com.cynovio.holmes.data.source.remote.web.WebService
import com.cynovio.holmes.model.repo.Message
import org.apache.commons.lang3.NotImplementedException

class MessageRemoteDataSource(private val webService: WebService) : MessageDataSource {

    override fun deleteAllReadMessage(callback: LoadDataCallback<Void>) {
        // Throws synchronously instead of calling the callback, so callers get an exception and
        // not an onFailure.
        throw NotImplementedException("Deletion of messages is not implemented remotely.")
    }

    override fun downloadUnreadMessages(callback: LoadDataCallback<List<Message>>) {
        // No processing here: WebService alone decides when and how the callback is completed.
        webService.downloadUnreadMessages(callback)
    }

    override fun getAllUnreadMessage(callback: LoadDataCallback<List<Message>>) {
        throw NotImplementedException("Retrieval of unread messages is not implemented remotely.")
    }

    override fun sendMessage(message: Message, callback: LoadDataCallback<Message>) {
        webService.sendMessage(message, callback)
    }
}

package com.cynovio.holmes.data.source.local

import com.cynovio.holmes.commons.data.source.LoadDataCallback
import com.cynovio.holmes.dao.MessageDao
import com.cynovio.holmes.data.source.MessageDataSource
import com.cynovio.holmes.model.repo.Message
import org.apache.commons.lang3.NotImplementedException
import java.sql.SQLException

/**
 * This source only reads and clears stored messages. Download and send throw
 * NotImplementedException, so callers must use a remote source for those.
 */
class MessageLocalDataSource(private val messageDao: MessageDao) : MessageDataSource {

    override fun downloadUnreadMessages(callback: LoadDataCallback<List<Message>>) {
        throw NotImplementedException("Method downloadUnreadMessages is only available for remote use.")
    }

    override fun sendMessage(message: Message, callback: LoadDataCallback<Message>) {
        throw NotImplementedException("Sending of messages is not available locally.")
    }

    override fun deleteAllReadMessage(callback: LoadDataCallback<Void>) {
        try {
            // Any exception is routed to onFailure here, not only SQLException.
            messageDao.deleteAllRead()
        } catch (e: Exception) {
            callback.onFailure(e)
        }
    }

    override fun getAllUnreadMessage(callback: LoadDataCallback<List<Message>>) {
        try {
            callback.onSuccess(messageDao.allUnreadConversation)
        } catch (e: SQLException) {
            callback.onFailure(e)
        }
    }
}

package com.cynovio.holmes.data.source

import com.cynovio.holmes.commons.data.source.LoadDataCallback
import com.cynovio.holmes.model.repo.Message

/**
 * Repository delegating message operations to the local and remote data sources.
 */
class MessageRepository
/**
 * Message Repository constructor
 *
 * @param localDataSource Message local data source
 * @param remoteDataSource Message remote data source
 */
private constructor(private val localDataSource: MessageDataSource, private val remoteDataSource: MessageDataSource) : MessageDataSource {

    // Downloads always go to the remote source; this repository writes nothing locally.
    override fun downloadUnreadMessages(callback: LoadDataCallback<List<Message>>) {
        remoteDataSource.downloadUnreadMessages(callback)
    }

    // Sending goes straight to the remote source; the local source never sees the message from
    // here.
    override fun sendMessage(message: Message, callback: LoadDataCallback<Message>) {
        remoteDataSource.sendMessage(message, callback)
    }

    // Read-message cleanup happens only in the local source.
    override fun deleteAllReadMessage(callback: LoadDataCallback<Void>) {
        localDataSource.deleteAllReadMessage(callback)
    }

    // Unread messages come from the local source, not the server.
    override fun getAllUnreadMessage(callback: LoadDataCallback<List<Message>>) {
        localDataSource.getAllUnreadMessage(callback)
    }

    companion object {

        /**
         * Return a new instance of MessageRepository
         */
        fun getInstance(localDataSource: MessageDataSource,
                        remoteDataSource: MessageDataSource): MessageRepository {
            // Each call builds a new repository; no instance is shared.
            return MessageRepository(localDataSource, remoteDataSource)
        }
    }

}

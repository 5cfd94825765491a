package com.cynovio.holmes.data.source

import com.cynovio.holmes.commons.data.source.LoadDataCallback
import com.cynovio.holmes.model.repo.Message

/**
 * MessageRepository routes download and send to the remote source, and read-message deletion and
 * unread lookup to the local source.
 */
interface MessageDataSource {
    /**
     *  Download all unread messages
     *
     * @param callback Callback
     */
    fun downloadUnreadMessages(callback: LoadDataCallback<List<Message>>)

    /**
     *  Send message
     *
     *  @param message Message object
     *
     * @param callback Callback
     */
    fun sendMessage(message: Message, callback: LoadDataCallback<Message>)

    /**
     * Delete all read messages
     *
     * @param callback Callback
     */
    fun deleteAllReadMessage(callback: LoadDataCallback<Void>)

    /**
     * Get All UnRead Message
     *
     * @param callback Callback
     */
    fun getAllUnreadMessage(callback: LoadDataCallback<List<Message>>)
}

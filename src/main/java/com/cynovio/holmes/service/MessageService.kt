/*
 * Reads and writes Message records through the messageDao taken from daoFactory on every call, so
 * nothing is cached between calls. Most readers catch SQLException, log it and return an empty
 * list, while getMessages, save and delete let it reach the caller. If daoFactory is null, the
 * safe calls make readers return null and writers do nothing. The unread count builds on
 * unreadMessages, and markAllMessagesAsRead goes through save.
 */
package com.cynovio.holmes.service

import com.cynovio.holmes.commons.extensions.exception.messageOrClassname
import com.cynovio.holmes.commons.logs.Logger
import com.cynovio.holmes.commons.util.collection.CollectionUtil
import com.cynovio.holmes.model.repo.Message
import org.apache.commons.lang3.StringUtils
import java.sql.SQLException
import java.util.Collections

/**
 * Service to retrieve & save objects for messaging module
 *
 */

@Deprecated("")
class MessageService : HolmesService() {

    //All unread message (from all participants)
    val unreadMessages: List<Message>?
        get() {
            val messageDao = daoFactory?.messageDao
            try {
                return messageDao?.unreadConversation
            } catch (e: SQLException) {
                Logger.e(TAG, "Error loading unread messages.", e)
                return emptyList()
            }

        }

    fun getUnreadMessagesCount(): Int {
        val unreadMessageList = unreadMessages
        // A missing dao (null list) and a failed query (empty list) both count as 0.
        return unreadMessageList?.size ?: 0

    }

    //Conversation
    @Throws(SQLException::class)
    fun getMessages(selectedContactId: String): List<Message>? {
        val messageDao = daoFactory?.messageDao

        //Find message by contact id
        return if (StringUtils.isNotBlank(selectedContactId)) {
            messageDao?.getConversation(selectedContactId)
        } else {
            // A blank or whitespace-only id never reaches the dao and yields an empty list;
            // SQLException from the dao query above is not caught here.
            Collections.EMPTY_LIST as MutableList<Message> // No message to display
        }

    }


    // Save message
    fun saveBatch(messages: List<Message>) {

        val messageDao = daoFactory?.messageDao
        try {
            messageDao?.save(messages)
        } catch (e: SQLException) {
            // Failures are only logged, so the caller cannot tell whether the batch was stored.
            Logger.e(TAG, e.messageOrClassname(), e)
        }

    }

    fun getUnreadMessages(selectedContactId: String): List<Message>? {
        val messageDao = daoFactory?.messageDao

        try {
            return messageDao?.getUnreadConversation(selectedContactId)
        } catch (e: SQLException) {
            Logger.e(TAG, "Error loading unread messages.", e)
            return emptyList()
        }

    }

    fun markAllMessagesAsRead(messages: List<Message>) {
        try {
            for (msg in messages) {
                // read must be non-null for every message; otherwise the !! throws, and this catch
                // does not handle that exception.
                val isRead = msg.read!!
                if (!isRead) {
                    msg.read = true
                    // Updated in place (createOrUpdate); the first SQLException ends the loop, so
                    // later messages keep their old flag.
                    save(msg)
                }
            }
        } catch (e: SQLException) {
            Logger.e(TAG, "Unable to mark message as read ", e)
        }

    }

    fun isMessagesFromMultipleSender(unReadMessages: List<Message>): Boolean {

        val size = unReadMessages.size

        // Lists of zero or one message return false; otherwise each fromId is compared with the
        // first, e.g. senders a, a, b give true and a, a give false.
        if (size > 1) {
            val firstMsgSenderId = CollectionUtil.getFirst(unReadMessages)!!.fromId

            for (message in unReadMessages) {
                if (firstMsgSenderId != message.fromId) {
                    return true
                }
            }
        }

        return false
    }

    @Throws(SQLException::class)
    fun save(message: Message) {
        val messageDao = daoFactory?.messageDao
        messageDao?.save(message)
    }

    @Throws(SQLException::class)
    fun delete(message: Message) {
        val messageDao = daoFactory?.messageDao
        messageDao?.delete(message)
    }

    companion object {
        private val TAG = "MessageService"
    }


}

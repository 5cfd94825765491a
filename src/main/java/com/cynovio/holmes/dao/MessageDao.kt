/*
 * Message data access keyed by Int, with conversation queries per contact, unread views, deletion
 * of read messages and a latest modified date lookup.
 */
package com.cynovio.holmes.dao

import com.cynovio.holmes.model.repo.Message
import java.sql.SQLException
import java.util.Date

/**
 *
 *
 * MessageDao for repository Message
 */
interface MessageDao : DaoTemplate<Message, Int> {
    /**
     * Unlike allUnreadConversation below, this getter declares no SQLException.
     */
    val unreadConversation: List<Message>
    @get:Throws(SQLException::class)
    val allUnreadConversation: List<Message>
    @Throws(SQLException::class)
    fun getUnreadConversation(selectedContactId: String): List<Message>
    @Throws(SQLException::class)
    fun getConversation(selectedContactId: String): List<Message>
    /**
     * The Date result is nullable, so callers must handle null.
     */
    @Throws(SQLException::class)
    fun findLatestModifiedDate(): Date?
    @Throws(SQLException::class)
    fun deleteAllRead()
}

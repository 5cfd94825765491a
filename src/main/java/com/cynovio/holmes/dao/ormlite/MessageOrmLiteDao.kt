/*
 * Stores chat messages in ORMLite under a string id and answers per-contact conversation queries.
 * Single saves use createOrUpdate, and a list save runs them inside one batch. Queries filter on
 * the fromId, toId and read columns, deleteAllRead clears read messages, and
 * findLatestModifiedDate reads the newest timestamp with a raw MAX query.
 */
package com.cynovio.holmes.dao.ormlite

import com.cynovio.holmes.dao.DataNotFoundException
import com.cynovio.holmes.dao.MessageDao
import com.cynovio.holmes.model.repo.Message
import com.j256.ormlite.dao.Dao
import com.j256.ormlite.field.DataType
import org.apache.commons.lang3.NotImplementedException
import java.sql.SQLException
import java.util.Date

class MessageOrmLiteDao(private val messageDao: Dao<Message, String>) : MessageDao {

	@Throws(SQLException::class, DataNotFoundException::class)
	override operator fun get(id: Int): Message {
		throw NotImplementedException("Method not yet implemented")
	}

	@Throws(SQLException::class)
	override fun find(id: Int): Message? {
		throw NotImplementedException("Method not yet implemented")
	}

	@Throws(SQLException::class)
	override fun findAll(): List<Message> {
		throw NotImplementedException("Method not yet implemented")
	}

	@Throws(SQLException::class)
	override fun delete(message: Message): Int {
		return messageDao.delete(message)
	}

	@Throws(SQLException::class)
	override fun save(message: Message) {
		messageDao.createOrUpdate(message)
	}

	@Throws(SQLException::class)
	override fun save(messages: List<Message>) {
		try {
			// Runs every save as one batch; any exception is rethrown as an SQLException carrying
			// only the message.
			messageDao.callBatchTasks<Void?> {
				messages.forEach { save(it) }
				null
			}
		} catch (e: Exception) {
			throw SQLException(e.message)
		}
	}

	@Throws(SQLException::class)
	override fun getConversation(selectedContactId: String): List<Message> {
		val builder = messageDao.queryBuilder()
		// Matches messages either sent by or sent to the contact, that is fromId = c OR toId = c;
		// the ordering set on the builder applies because where.query runs the builder's query,
		// oldest first.
		val where = builder.where().eq("fromId", selectedContactId)
		where.or().eq("toId", selectedContactId)
		builder.orderBy("timestamp", true)
		return where.query()
	}

	@Throws(SQLException::class)
	override fun getUnreadConversation(selectedContactId: String): List<Message> {
		// Counts only unread messages from the contact, not messages sent to them.
		val where = messageDao.queryBuilder().where().eq("fromId", selectedContactId)
		where.and().eq("read", false)
		return where.query()
	}

	@get:Throws(SQLException::class)
	override val allUnreadConversation: List<Message> get() {
		// Unread messages from every contact, with no ordering.
		return messageDao.queryBuilder().where().eq("read", false).query()
	}

	@get:Throws(SQLException::class)
	override val unreadConversation: List<Message> get() {
		return messageDao.queryBuilder().where().eq("read", false).query()
	}

	@Throws(SQLException::class)
	override fun deleteAllRead() {
		val builder = messageDao.deleteBuilder()
		// Only rows marked read are removed; unread messages are kept.
		builder.where().eq("read", true)
		builder.delete()
	}

	@Throws(SQLException::class)
	override fun findLatestModifiedDate(): Date? {
		val qb = messageDao.queryBuilder()
		qb.selectRaw("MAX(timestamp)")
		val preparedStmt = qb.prepareStatementString()
		// DATE_LONG reads the MAX column as a long and maps it to a Date.
		val results = messageDao.queryRaw(preparedStmt, arrayOf(DataType.DATE_LONG))
		// MAX over an empty table yields null
		return results.firstResult[0] as Date?
	}

	@Throws(SQLException::class)
	override fun create(src: Message) {
		throw NotImplementedException("Method not yet implemented")
	}
}

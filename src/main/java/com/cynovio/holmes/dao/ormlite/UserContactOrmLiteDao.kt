/*
 * Reads and writes UserContact rows through an ORMLite Dao with String ids. Bulk saving inserts
 * rows inside one ORMLite batch, and delete() empties the table. The two lookups differ on a
 * missing row: get throws DataNotFoundException, while find returns null.
 */
package com.cynovio.holmes.dao.ormlite

import com.cynovio.holmes.commons.logs.Logger
import com.cynovio.holmes.dao.DataNotFoundException
import com.cynovio.holmes.dao.UserContactDao
import com.cynovio.holmes.model.repo.UserContact
import com.j256.ormlite.dao.Dao
import org.apache.commons.lang3.NotImplementedException
import java.sql.SQLException
import java.util.concurrent.Callable

class UserContactOrmLiteDao constructor(private val userContactDao : Dao<UserContact, String>) : UserContactDao {
    override fun save(src: List<UserContact>) {
        try {
            // Each contact is inserted with create, not an upsert; any failure is rethrown as
            // SQLException keeping only the original message.
            userContactDao.callBatchTasks(Callable {
                for (userContact in src) {
                    userContactDao.create(userContact)
                }
                // Callable must return a value, and the batch result is not used.
                null
            })
        } catch (e: Exception) {
            throw SQLException(e.message)
        }

    }

    override fun delete(){
        // A delete builder with no where clause removes every row in the table.
        userContactDao.deleteBuilder().delete()
    }

    override fun get(id: String): UserContact {
        try {
            val data = userContactDao.queryForId(id)
            if (data != null) {
                return data
            } else {
                throw DataNotFoundException("UserContact.get query failed")
            }
        } catch (e: SQLException) {
            // A query error is also reported as DataNotFoundException, and only this message
            // includes the id.
            throw DataNotFoundException("UserContact.get query failed: $id ")
        }

    }

    override fun find(id: String): UserContact? {
        var user: UserContact? = null
        try {
            user = userContactDao.queryForId(id)
        } catch (e: SQLException) {
            // The failure is logged and swallowed, so null means either no row or an error.
            Logger.e(TAG, "[findById] query failed", e)
        }

        return user
    }

    override fun findAll(): MutableList<UserContact> {
        return userContactDao.queryForAll()
    }

    override fun save(src: UserContact) {
        throw NotImplementedException("Method not yet implemented")
    }

    override fun create(src: UserContact) {
        throw NotImplementedException("Method not yet implemented")
    }

    override fun delete(src: UserContact): Int {
        throw NotImplementedException("Method not yet implemented")
    }

    companion object {
        private val TAG = UserContactDao::class.java.simpleName
    }
}

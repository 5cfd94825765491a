/*
 * Queries, inserts and removes UserGrant rows through an ORMLite Dao with String ids. The
 * securable check counts rows instead of loading them, and bulk inserts run as one ORMLite batch.
 */
package com.cynovio.holmes.dao.ormlite

import com.cynovio.holmes.dao.UserGrantDao
import com.cynovio.holmes.model.repo.UserGrant
import com.j256.ormlite.dao.Dao
import org.apache.commons.lang3.NotImplementedException
import java.sql.SQLException
import java.util.concurrent.Callable

class UserGrantOrmLiteDao  constructor(private val userGrantDao : Dao<UserGrant, String>) :UserGrantDao {

    override fun findBySecurable(securable: String): Boolean {
       // True when at least one grant has this securable; countOf runs a COUNT query, so no rows
       // are loaded.
       return userGrantDao.queryBuilder().where().eq("securable",securable).countOf()>0L
    }

    override fun deleteAll() {
        // Loads every grant and then issues one delete per row, so the work grows with the size of
        // the table.
        for (userGrant in userGrantDao.queryForAll()) {
            userGrantDao.delete(userGrant)
        }
    }

    override fun get(id: String): UserGrant {
        throw NotImplementedException("Method not yet implemented")
    }
    override fun find(id: String): UserGrant? {
        throw NotImplementedException("Method not yet implemented")
    }

    override fun findAll(): MutableList<UserGrant> {

        throw NotImplementedException("Method not yet implemented")
    }

    override fun save(src: UserGrant) {
        throw NotImplementedException("Method not yet implemented")
    }

    override fun save(grants: List<UserGrant>) {
        try {
            // Grants are inserted with create in the given order; any error, including one from a
            // single grant, surfaces as SQLException carrying only the original message.
            userGrantDao.callBatchTasks(Callable {
                for (userGrant in grants) {
                    userGrantDao.create(userGrant)
                }
                null
            })
        } catch (e: Exception) {
            throw SQLException(e.message)
        }

    }

    override fun create(src: UserGrant) {
        throw NotImplementedException("Method not yet implemented")
    }

    override fun delete(src: UserGrant): Int {
        throw NotImplementedException("Method not yet implemented")
    }
}

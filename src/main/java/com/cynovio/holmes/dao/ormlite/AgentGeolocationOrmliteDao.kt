/*
 * Adapts an ORMLite Dao of AgentGeolocationEntity keyed by Int to the AgentGeolocationDao
 * interface. Reads go through findAll, inserts through create, and removal through delete by id.
 * Each forwards to a single ORMLite call and lets its SQLException propagate.
 */
package com.cynovio.holmes.dao.ormlite

import com.cynovio.holmes.dao.AgentGeolocationDao
import com.cynovio.holmes.dao.DataNotFoundException
import com.cynovio.holmes.data.source.local.entity.AgentGeolocationEntity
import com.j256.ormlite.dao.Dao
import org.apache.commons.lang3.NotImplementedException
import java.sql.SQLException

class AgentGeolocationOrmliteDao(
        private val geolocationDao: Dao<AgentGeolocationEntity, Int>) : AgentGeolocationDao {

    @Throws(SQLException::class, DataNotFoundException::class)
    override fun get(id: Int): AgentGeolocationEntity {
        throw NotImplementedException("Method not yet implemented")
    }

    @Throws(SQLException::class)
    override fun find(id: Int): AgentGeolocationEntity? {
        throw NotImplementedException("Method not yet implemented")
    }

    @Throws(SQLException::class)
    override fun findAll(): List<AgentGeolocationEntity> {
        // Returns every stored row in one query; an empty table gives an empty list.
        return this.geolocationDao.queryForAll()
    }

    @Throws(SQLException::class)
    override fun create(src: AgentGeolocationEntity) {
        // Plain insert with no update fallback, unlike the createOrUpdate used by other DAOs here.
        this.geolocationDao.create(src)
    }

    @Throws(SQLException::class)
    override fun save(src: AgentGeolocationEntity) {
        throw NotImplementedException("Method not yet implemented")
    }

    @Throws(SQLException::class)
    override fun save(src: List<AgentGeolocationEntity>) {
        throw NotImplementedException("Method not yet implemented")
    }

    @Throws(SQLException::class)
    override fun delete(src: AgentGeolocationEntity): Int {
        throw NotImplementedException("Method not yet implemented")
    }


    @Throws(SQLException::class)
    override fun delete(id: Int): Int {
        // Deletes by primary key without loading the row first. Returns the number of rows
        // removed, which is 0 if the id is absent.
        return this.geolocationDao.deleteById(id)
    }
}

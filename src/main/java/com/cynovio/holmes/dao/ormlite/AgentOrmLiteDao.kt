/*
 * Backs the AgentDao interface with an ORMLite Dao of Agent keyed by String, covering create,
 * save, lookups and delete. Each method forwards to one ORMLite call, with two exceptions: the
 * list save repeats the single save, and get turns a missing row into DataNotFoundException.
 */
package com.cynovio.holmes.dao.ormlite

import com.cynovio.holmes.dao.AgentDao
import com.cynovio.holmes.dao.DataNotFoundException
import com.cynovio.holmes.model.repo.Agent
import com.j256.ormlite.dao.Dao
import java.sql.SQLException

/**
 * ORMLite implementation of AgentDao
 */
class AgentOrmLiteDao(private val agentDao: Dao<Agent, String>) : AgentDao {

    @Throws(SQLException::class)
    override fun create(src: Agent) {
        this.agentDao.create(src)
    }

    @Throws(SQLException::class)
    override fun save(src: Agent) {
        this.agentDao.createOrUpdate(src)
    }

    @Throws(SQLException::class)
    override fun save(src: List<Agent>) {
        // Saves one agent at a time with no surrounding transaction, so an SQLException partway
        // through leaves the earlier agents written. An empty list does nothing.
        for (agent in src) {
            this.save(agent)
        }
    }

    @Throws(SQLException::class, DataNotFoundException::class)
    override fun get(id: String): Agent {
        val agent = this.agentDao.queryForId(id)
                ?: throw DataNotFoundException("No Agent with ID '" + id + "' is found ")
        return agent
    }

    @Throws(SQLException::class)
    override fun find(id: String): Agent? {
        return this.agentDao.queryForId(id)
    }

    @Throws(SQLException::class)
    override fun findAll(): List<Agent> {
        return this.agentDao.queryForAll()
    }

    @Throws(SQLException::class)
    override fun delete(src: Agent): Int {
        return this.agentDao.delete(src)
    }
}

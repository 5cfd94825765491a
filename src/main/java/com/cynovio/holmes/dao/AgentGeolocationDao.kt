/*
 * Defines data access for agent geolocation entities keyed by Int, adding a delete that takes only
 * the id rather than an entity.
 */
package com.cynovio.holmes.dao

import com.cynovio.holmes.data.source.local.entity.AgentGeolocationEntity

import java.sql.SQLException

/**
 *
 *
 * AgentGeolocationDao for repository AgentGeolocationEntity
 */
interface AgentGeolocationDao : DaoTemplate<AgentGeolocationEntity, Int> {
    @Throws(SQLException::class)
    fun delete(id: Int): Int
}

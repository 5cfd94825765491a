/*
 * Generic create, save, delete and lookup contract shared by the DAO interfaces, typed by entity T
 * and id ID, with every operation declaring SQLException.
 */
package com.cynovio.holmes.dao

import java.sql.SQLException

/**
 *
 *
 * Data access object template.
 */
interface DaoTemplate<T, ID> {
    @Throws(SQLException::class)
    fun create(src: T)
    @Throws(SQLException::class)
    fun save(src: T)
    @Throws(SQLException::class)
    fun save(src: List<T>)
    @Throws(SQLException::class)
    fun delete(src: T): Int
    /**
     * Get also declares DataNotFoundException, while find returns a nullable T; use get where a
     * missing row is an error.
     */
    @Throws(SQLException::class, DataNotFoundException::class)
    fun get(id: ID): T
    @Throws(SQLException::class)
    fun find(id: ID): T?
    @Throws(SQLException::class)
    fun findAll(): List<T>
}

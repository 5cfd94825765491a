/*
 * Persists users through an OrmLite Dao keyed by a string id and passes their roles to a
 * UserRoleDao. Lookups go straight to OrmLite: by id, by the emailAddress column, or all rows.
 * Saving a user first asks the role DAO to delete every role, then creates or updates the user
 * row, points each of its roles back at it, and hands those roles to the role DAO.
 */
package com.cynovio.holmes.dao.ormlite

import com.cynovio.holmes.dao.DataNotFoundException
import com.cynovio.holmes.dao.UserDao
import com.cynovio.holmes.dao.UserRoleDao
import com.cynovio.holmes.model.repo.User
import com.j256.ormlite.dao.Dao

import java.sql.SQLException

import org.apache.commons.lang3.NotImplementedException
import org.jetbrains.annotations.NotNull

/**
 * A OrmLite implementation of the [UserDao].
 */
class UserOrmLiteDao(
        @NotNull private val userDao: Dao<User, String>,
        @NotNull private val userRoleDao: UserRoleDao
) : UserDao {

    /**
     * Remove all Users from the data store.
     */
    @Throws(SQLException::class)
    override fun delete() {
        // A delete builder with no where clause removes every row in the user table.
        with(userDao.deleteBuilder()) { delete() }
    }

    /**
     * Find a [User] by their email address.
     */
    @Throws(SQLException::class)
    override fun findByEmail(@NotNull email: String): User? = userDao.queryBuilder()
            .where().eq("emailAddress", email).queryForFirst()

    @Throws(SQLException::class, DataNotFoundException::class)
    override fun get(@NotNull id: String): User = throw NotImplementedException("Method not yet implemented")

    /**
     * OrmLite's queryForId returns null when no row has this id.
     */
    @Throws(SQLException::class)
    override fun find(@NotNull id: String): User? = userDao.queryForId(id)

    @Throws(SQLException::class)
    override fun findAll(): List<User> = userDao.queryForAll()

    @Throws(SQLException::class)
    override fun save(@NotNull src: List<User>) = throw NotImplementedException("Method not yet implemented")

    @Throws(SQLException::class)
    override fun create(@NotNull src: User) = throw NotImplementedException("Method not yet implemented")

    @Throws(SQLException::class)
    override fun save(@NotNull src: User) {
        // Wholesale replace what the User's roles are.
        userRoleDao.deleteAll()
        // The user row is written before its roles are saved, so the roles can reference an
        // existing user.
        userDao.createOrUpdate(src)
        // A user whose roles are null throws a NullPointerException here, after the role delete
        // and the user write have already run.
        src.roles!!.forEach { it.user = src }
        // toMutableList passes a new list, so the role DAO does not receive the user's own
        // collection.
        userRoleDao.save(src.roles!!.toMutableList())
    }

    @Throws(SQLException::class)
    override fun delete(src: User): Int = throw NotImplementedException("Method not yet implemented")
}

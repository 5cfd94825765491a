/*
 * Stores user roles through an OrmLite Dao and passes each role's grants to a UserGrantDao.
 * deleteAll loads every role row and deletes them one at a time. Saving a list runs inside one
 * OrmLite batch: it clears all grants, then for each role creates its row, links each of its
 * grants back to it and saves those grants, so a grant is written only after its role exists.
 */
package com.cynovio.holmes.dao.ormlite

import com.cynovio.holmes.dao.DataNotFoundException
import com.cynovio.holmes.dao.UserGrantDao
import com.cynovio.holmes.dao.UserRoleDao
import com.cynovio.holmes.model.repo.UserRole
import com.j256.ormlite.dao.Dao

import java.sql.SQLException

import org.apache.commons.lang3.NotImplementedException
import org.jetbrains.annotations.NotNull

/**
 * OrmLite implementation of the [UserRoleDao]
 */
class UserRoleOrmLiteDao(
        @NotNull private val userRoleDao: Dao<UserRole, String>,
        @NotNull private val userGrantDao: UserGrantDao
) : UserRoleDao {

    /**
     * Issues one delete per stored role, and does nothing on an empty table.
     */
    @Throws(SQLException::class)
    override fun deleteAll() = userRoleDao.queryForAll().forEach { userRoleDao.delete(it) }

    @Throws(SQLException::class, DataNotFoundException::class)
    override fun get(@NotNull id: String): UserRole = throw NotImplementedException("Method not yet implemented")

    @Throws(SQLException::class)
    override fun find(@NotNull id: String): UserRole? = throw NotImplementedException("Method not yet implemented")

    @Throws(SQLException::class)
    override fun findAll(): List<UserRole> = throw NotImplementedException("Method not yet implemented")

    @Throws(SQLException::class)
    override fun save(@NotNull src: UserRole) = throw NotImplementedException("Method not yet implemented")

    @Throws(SQLException::class)
    override fun save(@NotNull src: List<UserRole>) {
        try {
            // callBatchTasks needs a result value from its block, hence the Void? type argument
            // and the trailing null.
            userRoleDao.callBatchTasks<Void?> {
                // Grants are cleared once before the loop, not once per role, so grants saved for
                // earlier roles in the list are kept.
                userGrantDao.deleteAll()
                src.forEach {
                    // create always inserts and never updates; UserOrmLiteDao.save deletes all
                    // roles before calling this method.
                    userRoleDao.create(it)
                    // A role whose grants are null throws a NullPointerException here, which ends
                    // the batch and reaches the catch below.
                    it.grants!!.forEach { grant -> grant.role = it }
                    userGrantDao.save(it.grants!!.toMutableList())
                }
                null
            }
        }
        catch (e: Exception) {
            // Only the message is carried over; the original exception is not attached as the
            // cause.
            throw SQLException(e.message)
        }
    }

    @Throws(SQLException::class)
    override fun create(@NotNull src: UserRole) {
        throw NotImplementedException("Method not yet implemented")
    }

    @Throws(SQLException::class)
    override fun delete(@NotNull src: UserRole): Int {
        throw NotImplementedException("Method not yet implemented")
    }
}

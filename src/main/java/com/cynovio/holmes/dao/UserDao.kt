/*
 * Declares User access with String keys, an argument-free delete and email lookup.
 */
package com.cynovio.holmes.dao

import com.cynovio.holmes.model.repo.User
import java.sql.SQLException

interface UserDao : DaoTemplate<User,String> {
    @Throws(SQLException::class)
    fun delete()
    /**
     * Nullable result: there may be no user with that email.
     */
    @Throws(SQLException::class)
    fun findByEmail(email: String): User?
}

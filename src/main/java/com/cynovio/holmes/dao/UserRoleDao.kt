/*
 * Declares UserRole access with String keys plus deletion of every row.
 */
package com.cynovio.holmes.dao

import com.cynovio.holmes.model.repo.UserRole
import java.sql.SQLException

interface UserRoleDao : DaoTemplate<UserRole, String> {
    @Throws(SQLException::class)
    fun deleteAll()
}

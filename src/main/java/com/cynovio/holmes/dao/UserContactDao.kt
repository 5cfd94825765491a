/*
 * Declares UserContact access with String keys plus a delete taking no arguments.
 */
package com.cynovio.holmes.dao

import com.cynovio.holmes.model.repo.UserContact
import java.sql.SQLException

interface UserContactDao : DaoTemplate<UserContact, String> {
    @Throws(SQLException::class)
    fun delete()
}

/*
 * Declares UserGrant access with String keys: delete all rows and test a securable.
 */
package com.cynovio.holmes.dao

import com.cynovio.holmes.model.repo.UserGrant
import java.sql.SQLException

interface UserGrantDao : DaoTemplate<UserGrant, String> {
    @Throws(SQLException::class)
    fun deleteAll()
    /**
     * Returns a Boolean rather than the matching grant rows.
     */
    @Throws(SQLException::class)
    fun findBySecurable(securable: String): Boolean
}

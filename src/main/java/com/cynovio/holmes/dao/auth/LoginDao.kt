package com.cynovio.holmes.dao.auth

import com.cynovio.holmes.model.repo.auth.LoginInfoModel
import java.sql.SQLException

/**
 * Storage-neutral access to LoginInfoModel records; both methods may raise SQLException from the
 * backing store.
 */
interface LoginDao {
    /**
     * Persist this entity.
     *
     * @param model
     */
    @Throws(SQLException::class)
    fun save(model: LoginInfoModel)

    /**
     * Find the LoginInfoModel by username.
     *
     * @param username
     * @return the matching model, or null if there is none
     */
    @Throws(SQLException::class)
    fun findByUsername(username: String): LoginInfoModel?
}

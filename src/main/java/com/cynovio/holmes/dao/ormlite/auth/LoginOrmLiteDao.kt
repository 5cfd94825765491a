/*
 * Stores login records keyed by username over an OrmLite Dao, with save acting as an
 * insert-or-update.
 */
package com.cynovio.holmes.dao.ormlite.auth

import com.cynovio.holmes.dao.auth.LoginDao
import com.cynovio.holmes.model.repo.auth.LoginInfoModel
import com.j256.ormlite.dao.Dao

import java.sql.SQLException

class LoginOrmLiteDao(private val dao: Dao<LoginInfoModel, String>) : LoginDao {

    @Throws(SQLException::class)
    override fun save(model: LoginInfoModel) {
        // A lookup by username decides between inserting and updating.
        var storedModel: LoginInfoModel? = findByUsername(model.username)
        if (storedModel == null) {
            dao.create(model)
        } else {
            // Only the password is copied onto the stored row; other fields of the incoming model
            // are ignored when the user already exists.
            storedModel.password = model.password
            dao.update(storedModel)
        }

    }

    @Throws(SQLException::class)
    override fun findByUsername(username: String): LoginInfoModel? {
        val queryBuilder = dao.queryBuilder()
        queryBuilder.where().eq("username", username)
        // Gives null when no row has this username.
        return dao.queryForFirst(queryBuilder.prepare())
    }
}

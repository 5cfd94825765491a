/*
 * Keeps one shared AuthDaoFactory backed by an AuthDBHelper and builds its LoginOrmLiteDao lazily
 * on first access. getInstance builds a new factory when none is cached or when the cached helper
 * reports it is closed. close releases the helper, clears the cached factory and drops the DAO, so
 * the next getInstance call opens the database again.
 */
package com.cynovio.holmes.dao.ormlite.auth

import android.content.Context

import com.cynovio.holmes.commons.logs.Logger
import com.cynovio.holmes.dao.auth.AuthDaoFactory
import com.cynovio.holmes.dao.auth.LoginDao
import com.cynovio.holmes.model.repo.auth.LoginInfoModel
import com.j256.ormlite.dao.Dao

import java.sql.SQLException

class AuthOrmLiteDaoFactory private constructor(context: Context) : AuthDaoFactory {

    private var authDBHelper: AuthDBHelper?

    init {
        this.authDBHelper = AuthDBHelper.newInstance(context)
    }

    override var loginDao: LoginDao? = null
        private set
        get() {
        // The DAO is built once and cached in the backing field. If building it throws, the field
        // stays null and the next access tries again.
        if (field == null) {
            try {
                val dao = authDBHelper?.getDao<Dao<LoginInfoModel, String>, LoginInfoModel>(LoginInfoModel::class.java)
                field = if (dao != null) LoginOrmLiteDao(dao) else null
            } catch (e: SQLException) {
                Logger.e(TAG, "Error occurred while creating loginInfoDao", e)
            }

        }
        return field
    }

    override fun close() {
        authDBHelper?.close()
        authDBHelper = null
        // Clearing the shared instance means getInstance builds a new factory rather than
        // returning this closed one.
        instance = null
        resetDao()
    }

    private fun resetDao() {
        loginDao = null
    }

    companion object {

        private const val TAG = "com.cynovio.holmes.dao.ormlite.auth.AuthOrmLiteDaoFactory"
        private var instance: AuthOrmLiteDaoFactory? = null

        fun getInstance(context: Context): AuthDaoFactory {
            // Recreate when there is no instance yet or its database helper has been closed
            if (instance == null || instance?.authDBHelper?.isOpen == false) {
                instance = AuthOrmLiteDaoFactory(context)
            }
            return instance!!
        }
    }

}

/*
 * Opens the SQLCipher-encrypted database that holds LoginInfoModel rows. It uses an OrmLite open
 * helper, built with a password from DeviceManager and with DatabaseHook. Instances must come from
 * newInstance, which loads the SQLCipher native libraries before the helper is constructed.
 * onCreate builds the one table, and onUpgrade drops and recreates it, so stored logins do not
 * survive an upgrade.
 */
package com.cynovio.holmes.dao.ormlite.auth

import android.content.Context

import com.cynovio.holmes.commons.logs.Logger
import com.cynovio.holmes.commons.util.DeviceManager
import com.cynovio.holmes.dao.ormlite.DatabaseHook
import com.cynovio.holmes.model.repo.auth.LoginInfoModel
import com.j256.ormlite.sqlcipher.android.apptools.OrmLiteSqliteOpenHelper
import com.j256.ormlite.support.ConnectionSource
import com.j256.ormlite.table.TableUtils

import java.sql.SQLException

import net.sqlcipher.database.SQLiteDatabase

class AuthDBHelper private constructor(context: Context, pass: String) :
        OrmLiteSqliteOpenHelper(context, DATABASE_NAME, DATABASE_VERSION, pass, DatabaseHook) {

    private val TAG = AuthDBHelper::class.java.simpleName

    override fun onCreate(sqLiteDatabase: SQLiteDatabase, connectionSource: ConnectionSource) {
        try {
            TableUtils.createTable(connectionSource, LoginInfoModel::class.java)
        } catch (e: SQLException) {
            // The exception is only logged, so opening goes on even when the table was not
            // created.
            Logger.e(TAG, "Error occurred while creating database", e)
        }

    }

    override fun onUpgrade(sqLiteDatabase: SQLiteDatabase, connectionSource: ConnectionSource, oldVersion: Int, newVersion: Int) {
        try {
            // With ignoreErrors set to false, a failed drop jumps to the catch and the createTable
            // call below is skipped.
            TableUtils.dropTable<LoginInfoModel, String>(connectionSource, LoginInfoModel::class.java, false)
            TableUtils.createTable(connectionSource, LoginInfoModel::class.java)
        } catch (e: SQLException) {
            Logger.e(TAG, "Error occurred while updating database", e)
        }
    }

    companion object {
        private val DATABASE_NAME = "users-holmes.db"
        private val DATABASE_VERSION = 1

        internal fun newInstance(context: Context): AuthDBHelper {
            // The native libraries must be loaded before the helper is constructed.
            SQLiteDatabase.loadLibs(context)
            return AuthDBHelper(context, DeviceManager.getEncryptedDbPassword(context))
        }
    }
}

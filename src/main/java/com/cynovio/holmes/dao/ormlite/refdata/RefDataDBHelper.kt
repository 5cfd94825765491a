/*
 * Opens a SQLCipher-encrypted reference-data database, one file per prefix. The file name is the
 * prefix, a hyphen and a fixed name. getNewInstance loads the native libraries and then builds the
 * helper with the device password. onCreate makes four tables. onUpgrade adds only the DataLog
 * table to databases older than version 2 and keeps their existing rows.
 */
package com.cynovio.holmes.dao.ormlite.refdata

import android.content.Context

import com.cynovio.holmes.commons.logs.Logger
import com.cynovio.holmes.commons.util.DeviceManager
import com.cynovio.holmes.dao.ormlite.DatabaseHook
import com.cynovio.holmes.model.repo.refdata.DataLog
import com.cynovio.holmes.model.repo.refdata.RefDataColumn
import com.cynovio.holmes.model.repo.refdata.RefDataTable
import com.cynovio.holmes.model.repo.refdata.RefDataValue
import com.j256.ormlite.sqlcipher.android.apptools.OrmLiteSqliteOpenHelper
import com.j256.ormlite.support.ConnectionSource
import com.j256.ormlite.table.TableUtils

import net.sqlcipher.database.SQLiteDatabase

class RefDataDBHelper : OrmLiteSqliteOpenHelper {

    /**
     * For the prefix "p1", the file opened is "p1-holmes-refdata.db".
     */
    private constructor(context: Context, dbPrefix: String, pass: String) :
            super(context, dbPrefix + "-" + DATABASE_NAME, DATABASE_VERSION, pass, DatabaseHook)

    override fun onCreate(sqLiteDatabase: SQLiteDatabase, connectionSource: ConnectionSource) {
        Logger.i(TAG, "Creating refdata database")
        try {
            // createTableIfNotExists leaves any table that already exists untouched.
            TableUtils.createTableIfNotExists(connectionSource, RefDataTable::class.java)
            TableUtils.createTableIfNotExists(connectionSource, RefDataValue::class.java)
            TableUtils.createTableIfNotExists(connectionSource, RefDataColumn::class.java)
            TableUtils.createTableIfNotExists(connectionSource, DataLog::class.java)
        } catch (e: Exception) {
            Logger.e(TAG, "Error occurred while creating database", e)
        }

    }

    override fun onUpgrade(sqLiteDatabase: SQLiteDatabase, connectionSource: ConnectionSource, oldVersion: Int, newVersion: Int) {
        Logger.i(TAG, "Updating refdata database")

        // A file at version 1 gets only DataLog added when opened at version 2; its other tables
        // and data are kept.
        if (oldVersion < 2) {
            try {
                TableUtils.createTableIfNotExists(connectionSource, DataLog::class.java)
            } catch (e: Exception) {
                Logger.e(TAG, "Error occurred while creating database: " + e.toString(), e)
            }
        }
    }

    companion object {
        private val DATABASE_NAME = "holmes-refdata.db"
        /**
         * Raising this number triggers onUpgrade for files created with a lower version.
         */
        private val DATABASE_VERSION = 2
        private val TAG = "RefDataDBHelper"

        fun getNewInstance(context: Context, dbPrefix: String): RefDataDBHelper {
            SQLiteDatabase.loadLibs(context)
            return RefDataDBHelper(context, dbPrefix, DeviceManager.getEncryptedDbPassword(context))
        }
    }
}

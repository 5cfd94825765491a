package com.cynovio.holmes.dao

import android.content.Context

import com.cynovio.holmes.commons.data.source.local.DatabaseException
import com.cynovio.holmes.commons.logs.Logger
import com.cynovio.holmes.commons.util.DeviceManager
import com.cynovio.holmes.dao.ormlite.DatabaseHook
import com.cynovio.holmes.dao.ormlite.OrmLiteDatabaseUpgradeHelper
import com.j256.ormlite.dao.Dao
import com.j256.ormlite.sqlcipher.android.apptools.OrmLiteSqliteOpenHelper
import com.j256.ormlite.support.ConnectionSource

import java.sql.SQLException

import net.sqlcipher.database.SQLiteDatabase

/**
 * The database file is "<prefix>-holmes.db", for example "a-holmes.db". 3784 is the schema version
 * passed to the open helper. Raising it makes onUpgrade run with the stored version and this one.
 */
class DataBaseManager
    /**
     * Creates new instance of database manager.
     *
     * @param context database context.
     * @param dbPrefix database name prefix.
     */
private constructor(
    private val mContext: Context, private val mDbPrefix: String,
    password: String)
    : OrmLiteSqliteOpenHelper(mContext, "$mDbPrefix-holmes.db", OrmLiteDatabaseUpgradeHelper.DATABASE_VERSION,
        password, DatabaseHook),
        SqliteOpenHelper {

    private
    val mUpgradeHelper: DatabaseUpgradeHelper

    init {
        Logger.d(TAG, "Created new database manager, prefix: $mDbPrefix")
        // Must be assigned before the database is opened below, since opening may call onCreate or
        // onUpgrade, which use it.
        mUpgradeHelper = OrmLiteDatabaseUpgradeHelper(mContext, this)
        // Opens eagerly, so creation or upgrade happens while the manager is constructed.
        getWritableDatabase(password)
    }

    /**
     * Do something on open database. Implement this method to do anything any time the database is
     * opened.
     *
     * @param db database to open.
     */
    override fun onOpen(db: SQLiteDatabase) {
        super.onOpen(db)
        // SQLite foreign key enforcement is per connection, so it is set on every open.
        db.execSQL("PRAGMA foreign_keys = ON")
        db.execSQL("PRAGMA cipher_memory_security = OFF;")
        // Write-ahead logging lets reads proceed alongside a write.
        db.enableWriteAheadLogging()
    }

    /**
     * Creates new database.
     *
     * @param sqLiteDatabase database.
     */
    override fun onCreate(sqLiteDatabase: SQLiteDatabase, connectionSource: ConnectionSource) {
        Logger.i(TAG, "Creating database")
        try {
            mUpgradeHelper.create(connectionSource)
        } catch (e: DatabaseException) {
            // Logged and rethrown, so a creation failure propagates out of the open.
            Logger.e(TAG, "Error occurred while creating database " + e.message, e)
            throw e
        }

    }

    /**
     * Upgrade existing local database.
     *
     * @param sqLiteDatabase database.
     * @param oldVersion old version of database.
     * @param newVersion new version of database.
     */
    override fun onUpgrade(sqLiteDatabase: SQLiteDatabase, connectionSource: ConnectionSource, oldVersion: Int, newVersion: Int) {
        try {
            mUpgradeHelper.upgrade(connectionSource, oldVersion, newVersion)
        } catch (e: DatabaseException) {
            // Logged and rethrown, so an upgrade failure propagates out of the open.
            Logger.e(TAG, "Error occurred while upgrading database " + e.message, e)
            throw e
        }

    }

    @Throws(SQLException::class)
    override fun <T : Dao<U, *>, U> getDaoFor(clazz: Class<U>): T {
        return getDao(clazz)
    }

    companion object {
        private val TAG = "DataBaseManager"

        /**
         * Creates new instance of database manager.
         *
         * @param context database context.
         * @param dbPrefix database name prefix.
         */
        fun newInstance(context: Context, dbPrefix: String): DataBaseManager {
            // SQLCipher native libraries must be loaded before the constructor opens the database.
            SQLiteDatabase.loadLibs(context)
            return DataBaseManager(context, dbPrefix, DeviceManager.getEncryptedDbPassword(context))
        }
    }
}

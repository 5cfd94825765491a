// Stand-in for ormlite's SQLCipher open helper (ormlite-android-sqlcipher, never published to a
// registry), used by DataBaseManager, AuthDBHelper and RefDataDBHelper. It hands everything on to
// ormlite-android 5.1's OrmLiteSqliteOpenHelper over android.database.sqlite: DAOs, the connection
// source, open/close and the create/upgrade calls, with each platform database wrapped as the
// net.sqlcipher stand-in. The password is accepted and not used (no encryption); the hook is run
// with preKey then postKey each time the database is opened.
package com.j256.ormlite.sqlcipher.android.apptools

import android.content.Context
import com.j256.ormlite.android.AndroidConnectionSource
import com.j256.ormlite.support.ConnectionSource
import com.j256.ormlite.support.DatabaseConnectionProxy
import com.j256.ormlite.support.DatabaseConnectionProxyFactory
import java.sql.Savepoint
import net.sqlcipher.database.SQLiteDatabase
import net.sqlcipher.database.SQLiteDatabaseHook

abstract class OrmLiteSqliteOpenHelper(context: Context, databaseName: String?, databaseVersion: Int,
                                       password: String?, private val hook: SQLiteDatabaseHook?)
    : com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper(context, databaseName, null, databaseVersion) {

    abstract fun onCreate(database: SQLiteDatabase, connectionSource: ConnectionSource)

    abstract fun onUpgrade(database: SQLiteDatabase, connectionSource: ConnectionSource, oldVersion: Int, newVersion: Int)

    open fun onOpen(db: SQLiteDatabase) {
    }

    final override fun onCreate(database: android.database.sqlite.SQLiteDatabase, connectionSource: ConnectionSource) {
        onCreate(SQLiteDatabase(database), connectionSource)
    }

    final override fun onUpgrade(database: android.database.sqlite.SQLiteDatabase, connectionSource: ConnectionSource,
                                 oldVersion: Int, newVersion: Int) {
        onUpgrade(SQLiteDatabase(database), connectionSource, oldVersion, newVersion)
    }

    final override fun onConfigure(db: android.database.sqlite.SQLiteDatabase) {
        val database = SQLiteDatabase(db)
        hook?.preKey(database)
        hook?.postKey(database)
    }

    final override fun onOpen(db: android.database.sqlite.SQLiteDatabase) {
        onOpen(SQLiteDatabase(db))
    }

    fun getWritableDatabase(password: String?): SQLiteDatabase = SQLiteDatabase(writableDatabase)

    companion object {
        init {
            // A released save point ends its nested transaction, as SQLite's RELEASE does.
            // ormlite-android 5.1 leaves it open, so nested batch tasks (a DAO batch inside another
            // DAO's batch) would keep the database locked for every other thread.
            AndroidConnectionSource.setDatabaseConnectionProxyFactory(DatabaseConnectionProxyFactory { connection ->
                object : DatabaseConnectionProxy(connection) {
                    override fun releaseSavePoint(savePoint: Savepoint?) {
                        commit(savePoint)
                    }
                }
            })
        }
    }
}

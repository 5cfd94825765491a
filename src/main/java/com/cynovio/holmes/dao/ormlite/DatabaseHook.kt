/*
 * SQLCipher hook that does nothing before the key is applied and hands the keyed database to
 * MigrationHook afterwards.
 */
package com.cynovio.holmes.dao.ormlite

import net.sqlcipher.database.SQLiteDatabase
import net.sqlcipher.database.SQLiteDatabaseHook

object DatabaseHook : SQLiteDatabaseHook {

    override fun preKey(database: SQLiteDatabase?) {
        //leave empty
    }

    override fun postKey(database: SQLiteDatabase?) {
        MigrationHook.postKey(database)
    }
}

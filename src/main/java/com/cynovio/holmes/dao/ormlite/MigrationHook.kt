package com.cynovio.holmes.dao.ormlite

import com.cynovio.holmes.commons.logs.Logger
import com.cynovio.holmes.data.source.SettingsDataSource
import com.cynovio.holmes.util.InjectionCore
import net.sqlcipher.database.SQLiteDatabase
import net.sqlcipher.database.SQLiteDatabaseHook

object MigrationHook : SQLiteDatabaseHook {
    private val settingsDataSource: SettingsDataSource by lazy {
        InjectionCore.provideSettingsDataSource()
    }

    override fun preKey(database: SQLiteDatabase?) {}

    override fun postKey(database: SQLiteDatabase?) {
        if (database == null) return
        if (settingsDataSource.hasMigrated(database.path)) return

        Logger.i("DBMigration", "Start migrating database: ${database.path}")
        database.rawExecSQL("PRAGMA cipher_migrate")

        settingsDataSource.addMigratedDb(database.path)
        Logger.i("DBMigration", "Finished migrating database: ${database.path}")
    }
}

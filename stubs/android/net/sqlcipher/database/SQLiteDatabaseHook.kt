// Stand-in for SQLCipher's net.sqlcipher.database.SQLiteDatabaseHook, used by DatabaseHook and
// MigrationHook through the ormlite sqlcipher open helper stand-in. Both calls are made each time a
// helper opens its database, preKey first, as SQLCipher does around applying the key.
package net.sqlcipher.database

interface SQLiteDatabaseHook {
    fun preKey(database: SQLiteDatabase?)

    fun postKey(database: SQLiteDatabase?)
}

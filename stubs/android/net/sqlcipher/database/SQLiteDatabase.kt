// Stand-in for SQLCipher's net.sqlcipher.database.SQLiteDatabase, used by DataBaseManager,
// AuthDBHelper, RefDataDBHelper, DatabaseHook, MigrationHook and RefDataDumpCopyRunnable.
// SQLCipher's native engine does not load on a desktop JVM, so this wraps the platform's
// android.database.sqlite.SQLiteDatabase (which Robolectric runs). Passwords are accepted and not
// used: nothing is encrypted. The SQLCipher-only statements the app runs reach their result on
// plain SQLite: ATTACH ... KEY attaches without the key, SELECT sqlcipher_export('db') copies the
// schema, the rows and user_version of main into the attached database, and cipher_* pragmas are
// unknown to SQLite, which ignores them.
package net.sqlcipher.database

import android.content.Context
import java.util.Locale

class SQLiteDatabase(val database: android.database.sqlite.SQLiteDatabase) {

    val path: String
        get() = database.path

    fun execSQL(sql: String) {
        database.execSQL(sql)
    }

    fun enableWriteAheadLogging(): Boolean = database.enableWriteAheadLogging()

    /**
     * Runs one statement, whether or not it returns rows (rows are discarded).
     */
    fun rawExecSQL(sql: String) {
        val statement = sql.trim().trimEnd(';').trim()
        val attach = ATTACH_WITH_KEY.matchEntire(statement)
        val export = EXPORT.matchEntire(statement)
        when {
            attach != null -> database.execSQL("ATTACH DATABASE ${attach.groupValues[1]} AS ${attach.groupValues[2]}")
            export != null -> export(export.groupValues[1], export.groupValues[2].ifEmpty { "main" })
            statement.toUpperCase(Locale.ROOT).startsWith("SELECT") ->
                database.rawQuery(statement, null).use { it.moveToFirst() }
            else -> database.execSQL(statement)
        }
    }

    fun close() {
        database.close()
    }

    /**
     * What sqlcipher_export does: tables, then their rows, the AUTOINCREMENT counters, indexes,
     * views and triggers, and the user_version, from the source schema into the target schema.
     */
    private fun export(target: String, source: String) {
        val to = "\"" + target.replace("\"", "\"\"") + "\""
        val from = "\"" + source.replace("\"", "\"\"") + "\""
        val objects = ArrayList<Array<String>>()
        database.rawQuery("SELECT type, name, sql FROM $from.sqlite_master WHERE sql NOT NULL AND name NOT LIKE 'sqlite_%' " +
                "ORDER BY CASE type WHEN 'table' THEN 0 WHEN 'index' THEN 1 ELSE 2 END", null).use { cursor ->
            while (cursor.moveToNext()) objects.add(arrayOf(cursor.getString(0), cursor.getString(1), cursor.getString(2)))
        }
        val userVersion = database.rawQuery("PRAGMA $from.user_version", null).use { if (it.moveToFirst()) it.getInt(0) else 0 }
        var hasSequence = false
        database.rawQuery("SELECT 1 FROM $from.sqlite_master WHERE name = 'sqlite_sequence'", null).use { hasSequence = it.moveToFirst() }

        database.beginTransaction()
        try {
            for ((type, name, sql) in objects) {
                database.execSQL(CREATE.replaceFirst(sql, "CREATE $1 $to."))
                if (type == "table") {
                    val table = "\"" + name.replace("\"", "\"\"") + "\""
                    database.execSQL("INSERT INTO $to.$table SELECT * FROM $from.$table")
                }
            }
            if (hasSequence) {
                database.execSQL("DELETE FROM $to.sqlite_sequence")
                database.execSQL("INSERT INTO $to.sqlite_sequence SELECT * FROM $from.sqlite_sequence")
            }
            database.execSQL("PRAGMA $to.user_version = $userVersion")
            database.setTransactionSuccessful()
        } finally {
            database.endTransaction()
        }
    }

    companion object {
        private val ATTACH_WITH_KEY = Regex("ATTACH\\s+(?:DATABASE\\s+)?(.+?)\\s+AS\\s+(.+?)\\s+KEY\\s+.*",
                setOf(RegexOption.IGNORE_CASE, RegexOption.DOT_MATCHES_ALL))
        private val EXPORT = Regex("SELECT\\s+sqlcipher_export\\s*\\(\\s*'([^']*)'\\s*(?:,\\s*'([^']*)'\\s*)?\\)",
                RegexOption.IGNORE_CASE)
        // sqlite_master keeps each CREATE statement from the object's name on, unqualified.
        private val CREATE = Regex("^CREATE\\s+(TABLE|UNIQUE\\s+INDEX|INDEX|VIEW|TRIGGER)\\s+", RegexOption.IGNORE_CASE)

        /**
         * SQLCipher loads its native libraries here; the platform SQLite needs nothing loaded.
         */
        @JvmStatic
        fun loadLibs(context: Context) {
        }

        @JvmStatic
        fun openDatabase(path: String, password: String?, factory: android.database.sqlite.SQLiteDatabase.CursorFactory?,
                         flags: Int): SQLiteDatabase =
                SQLiteDatabase(android.database.sqlite.SQLiteDatabase.openDatabase(path, factory, flags))
    }
}

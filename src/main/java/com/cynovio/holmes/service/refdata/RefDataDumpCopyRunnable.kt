/*
 * Writes a downloaded reference data database dump under the app data directory and then
 * re-encrypts it with SQLCipher. doSave rejects a null or empty dump, then calls copyDb to write
 * the bytes and encrypt to convert the file. Finally it logs the elapsed time.
 */
package com.cynovio.holmes.service.refdata

import android.os.Environment
import com.cynovio.holmes.commons.async.SaveDbRunnable
import com.cynovio.holmes.commons.logs.DurationCalculator
import com.cynovio.holmes.commons.logs.Logger
import com.cynovio.holmes.presentation.LocationAwareApplication
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import net.sqlcipher.database.SQLiteDatabase

class RefDataDumpCopyRunnable(private val dbPath: String, private val dbName: String, private val password: String)
    : SaveDbRunnable<ByteArray>() {

    @Throws(Exception::class)
    override fun doSave(results: ByteArray?) {
        val durationCalculator = DurationCalculator().start()

        // Null or empty input throws before anything is written to disk.
        if (null == results || results.isEmpty()) {
            throw Exception("DB dump is empty")
        }

        val db = copyDb(results)
        encrypt(db)

        Logger.d("PerformanceLogger", "%s Completed in: %dms", TAG, durationCalculator.end().durationInMillis)
    }

    @Throws(IOException::class)
    protected fun copyDb(results: ByteArray): File {
        Logger.i(TAG, "Copying DB dump to $dbPath")

        val data = Environment.getDataDirectory()
        val dir = File(data, dbPath)
        if (!dir.exists()) dir.mkdirs()

        val target = File(dir, dbName)
        if (!target.exists()) target.createNewFile()

        // FileOutputStream truncates an existing file, so an earlier dump is overwritten. use
        // closes the stream even if the write fails.
        val stream = FileOutputStream(target)
        stream.use { it.write(results) }
        Logger.i(TAG, "Done copying DB dump to $dbPath")
        return target
    }

    @Throws(IOException::class)
    protected fun encrypt(dbFile: File) {
        Logger.i(TAG, "Encrypting dump DB ")
        val tempFile = File.createTempFile("sqlcipherutils", "tmp", LocationAwareApplication.context.cacheDir)
        val db = SQLiteDatabase.openDatabase(dbFile.path, "", null, 0)
        try {
            // sqlcipher_export copies the opened plain database's contents into the attached
            // database, which is keyed with password.
            db.rawExecSQL("ATTACH DATABASE '" + tempFile.path + "' AS encrypted KEY '" + password + "';")
            db.rawExecSQL("SELECT sqlcipher_export('encrypted');")
            db.rawExecSQL("DETACH DATABASE encrypted;")
        } catch (e: Exception) {
            db.close()
            tempFile.delete()
            throw e
        }
        db.close()

        //move encrypted temp file to actual db file
        dbFile.delete()
        tempFile.renameTo(dbFile)
        Logger.i(TAG, "Done encrypting dump DB ")
    }

    companion object {
        private const val TAG = "RefDataDumpCopyRunnable"
    }

}

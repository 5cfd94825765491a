/*
 * Filters log calls by a minimum severity and passes the rest to one FileLoggerWriter, which
 * appends them to a size-capped text file in the app's files directory. Every d, i, w and e
 * overload ends in logToFile, which compares numeric levels before writing.
 */
package com.cynovio.holmes.commons.logs

import android.content.Context

import java.io.File

import kotlin.jvm.JvmOverloads

class FileLogger @JvmOverloads constructor(
    context: Context,
    private val currentLogLevel: LogLevel,
    maxFileSizeInBytes: Long = MAX_FILE_SIZE
) : LoggerContract {

    private val fileLogWriter = FileLoggerWriter(maxFileSizeInBytes, FILE_NAME, context)

    /**
     * Each read runs initLogFile first, so a missing file is created before it is returned.
     */
    val logFile: File?
        get() {
            fileLogWriter.initLogFile()
            return fileLogWriter.logFile
        }

    val tmpLogFile: File
        get() {
            fileLogWriter.initTmpLogFile()
            // initTmpLogFile assigns tmpLogFile unless a readable one already exists, which the !!
            // relies on.
            return fileLogWriter.tmpLogFile!!
        }

    override fun d(tag: String, msg: String) = d(tag, msg, null)

    override fun d(tag: String, msg: String, tr: Throwable?) {
        logToFile(LogLevel.DEBUG, tag, msg, tr)
    }

    override fun i(tag: String, msg: String) = i(tag, msg, null)

    override fun i(tag: String, msg: String, tr: Throwable?) {
        logToFile(LogLevel.INFO, tag, msg, tr)
    }

    override fun w(tag: String, msg: String) = w(tag, msg, null)

    override fun w(tag: String, msg: String, tr: Throwable?) {
        logToFile(LogLevel.WARNING, tag, msg, tr)
    }

    override fun e(tag: String, msg: String) = e(tag, msg, null)

    override fun e(tag: String, msg: String, tr: Throwable?) {
        logToFile(LogLevel.ERROR, tag, msg, tr)
    }

    override fun setDeviceInfo(key: String, value: String) {
        i("Device Info", "$key : $value")
    }

    private fun logToFile(level: LogLevel, tag: String, msg: String, tr: Throwable?) {
        // Drops entries below the threshold: with INFO (1), DEBUG (0) is skipped since 1 > 0,
        // while WARNING (2) is written.
        if (currentLogLevel.level > level.level) {
            return
        }
        fileLogWriter.logToFile(tag, level, msg, tr)
    }

    /**
     * All FileLogger instances compare equal; hashing the class's simple name keeps hashCode
     * consistent with that.
     */
    override fun equals(other: Any?): Boolean {
        return other is FileLogger
    }

    override fun hashCode(): Int {
        return FileLogger::class.java.simpleName.hashCode()
    }

    companion object {

        /**
         * 10 * 1024 * 1024 = 10,485,760 bytes.
         */
        private var MAX_FILE_SIZE = (10 * 1024 * 1024).toLong()
        private const val FILE_NAME = "log.txt"
    }
}

/*
 * Appends timestamped log lines to a file under the app's files directory, truncating it once it
 * exceeds a byte limit. logToFile calls initLogFile to create the file if missing, then writes one
 * line and any stack trace through a BufferedWriter over an append-mode FileWriter, flushes and
 * closes. The hasCreatedNewFile flag and writer fields persist between calls and steer both steps;
 * errors go to logcat, not to the caller.
 */
package com.cynovio.holmes.commons.logs

import android.content.Context
import android.util.Log

import java.io.BufferedWriter
import java.io.File
import java.io.FileWriter
import java.io.IOException
import java.io.PrintWriter
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class FileLoggerWriter(
    private val maxFileSize: Long,
    private val fileName: String,
    private val context: Context) {

    private val DATE_FORMAT = SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.getDefault())
    /**
     * Set by initLogFile after its creation attempt and by truncation; logToFile reads it to
     * decide whether to write and whether to wrap a new BufferedWriter.
     */
    private var hasCreatedNewFile: Boolean = false
    private var logFolder: File? = null
    var logFile: File? = null
    var tmpLogFile: File? = null

    private var fileWriter: FileWriter? = null
    private var bufferedWriter: BufferedWriter? = null

    fun logToFile(tag: String, logLevel: LogLevel, message: String?) {
        logToFile(tag, logLevel, message, null)
    }

    fun logToFile(tag: String, logLevel: LogLevel, message: String?, throwable: Throwable?) {
        logToFile(null, tag, logLevel, message, throwable)
    }

    fun logToFile(user: String?, tag: String, logLevel: LogLevel, message: String?, throwable: Throwable?) {
        // Null or empty messages return before any file is touched.
        if (message.isNullOrEmpty()) {
            return
        }
        initLogFile()
        val timestamp = DATE_FORMAT.format(Date())
        val myPid = android.os.Process.myPid()
        val myTid = android.os.Process.myTid()

        try {
            // Only write when no writer exists yet or a new file has been created
            if (fileWriter == null || hasCreatedNewFile) {
                // If our file is to big, clear it
                if (logFile?.length() ?: 0L > maxFileSize) {
                    // Opening with append=false truncates the file to zero length. The entry is
                    // then written below.
                    fileWriter = FileWriter(logFile, false)
                    fileWriter?.close()
                    // Reached only when the file exceeded the limit and was just emptied, e.g.
                    // 10,485,761 bytes against 10,485,760; the flag makes the code below wrap a
                    // new BufferedWriter.
                    hasCreatedNewFile = true
                }
                // we initialize the writer
                fileWriter = FileWriter(logFile, true)
                if (hasCreatedNewFile || bufferedWriter == null) {
                    bufferedWriter = BufferedWriter(fileWriter)
                }

                // Layout is timestamp [pid][tid] user LEVEL/tag: message, using the enum name such
                // as INFO rather than its code; with no user, two spaces precede the level.
                bufferedWriter?.append("$timestamp [")?.append("$myPid][")?.append("$myTid] ")

                if (user != null) {
                    bufferedWriter?.append(user)
                }
                bufferedWriter?.append(" ")
                        ?.append(logLevel.name)
                        ?.append("/")
                        ?.append(tag)
                        ?.append(": ")
                        ?.append(message)
                        ?.append("\n")

                if (throwable != null) {
                    // The stack trace goes through the same buffer, so the flush below writes it
                    // after the entry line.
                    throwable.printStackTrace(PrintWriter(bufferedWriter))
                }

                bufferedWriter?.flush()
                fileWriter?.close()
            }
        } catch (e: Exception) {
            // Any exception is reported to logcat under the caller's tag and not rethrown; closing
            // the writer is still attempted and its IOException ignored.
            Log.e(tag, "Error writing to log: " + e.message)
            try {
                fileWriter?.close()
            } catch (ignored: IOException) {
            }
        }
    }

    fun initLogFile() {
        if (logFolder == null) {
            // The first call only records the Others folder path; mkdirs runs on later calls if
            // the folder is still missing.
            logFolder = File(context.filesDir.toString() + "/Others/")
        } else if (logFolder?.exists()?.not() == true) {
            if (logFolder?.mkdirs() == true) {
                logToFile(TAG, LogLevel.INFO, "Directory created")
            } else {
                Log.e(TAG, "Fail to create directory")
            }
        }

        if (logFile?.exists() == true && logFile?.isFile == true && logFile?.canRead() == true) {
            return
        }

        logFile = File(context.filesDir, fileName)

        try {
            if (logFile?.createNewFile() == true) {
                // This nested logToFile re-enters initLogFile, which now returns early because the
                // file exists.
                logToFile(TAG, LogLevel.INFO, "File created")
            } else {
                Log.e(TAG, "Fail to create directory")
            }

            // Set even when createNewFile returns false because the file already existed.
            hasCreatedNewFile = true
        } catch (e: IOException) {
            Log.e(TAG, "Error creating new log file: " + e.message)
        }
    }

    fun initTmpLogFile() {

        if (tmpLogFile?.exists() == true && tmpLogFile?.isFile == true && tmpLogFile?.canRead() == true) {
            return
        }

        // Same file name as the main log, but inside the Others folder.
        tmpLogFile = File(context.filesDir.toString() + "/Others/", fileName)

        try {
            if (tmpLogFile?.createNewFile() == true) {
                logToFile(TAG, LogLevel.INFO, "Temp File created")
            } else {
                Log.e(TAG, "Temp Fail to create directory")
            }
        } catch (e: IOException) {
            Log.e(TAG, "Error creating temporary log file on SD-Card: " + e.message)
        }
    }

    companion object {

        private const val TAG = "FileLoggerWriter"
    }
}

/*
 * Implements LoggerContract by forwarding each message to Android's Log at the matching priority,
 * with or without a throwable. Every level method first asks Logger.shouldLog with its tag and
 * level, and drops the message when that returns false, so the filtering is decided in Logger.
 * setDeviceInfo writes without that check. All instances compare equal to one another, whatever
 * level they were built with.
 */
package com.cynovio.holmes.commons.logs

import android.util.Log
import com.cynovio.holmes.commons.logs.LogLevel.DEBUG
import com.cynovio.holmes.commons.logs.LogLevel.ERROR
import com.cynovio.holmes.commons.logs.LogLevel.INFO
import com.cynovio.holmes.commons.logs.LogLevel.WARNING

/**
 * The default logger is Android's [Log].
 *
 * Whether a message is logged is decided by [Logger.shouldLog] for its tag and level.
 */
class DefaultLogger(private val currentLogLevel: LogLevel) : LoggerContract {

    override fun d(tag: String, msg: String) {
        if (Logger.shouldLog(tag, DEBUG)) {
            Log.d(tag, msg)
        }
    }

    /**
     * The throwable overloads use the same check and hand the possibly null throwable straight to
     * Log.
     */
    override fun d(tag: String, msg: String, tr: Throwable?) {
        if (Logger.shouldLog(tag, DEBUG)) {
            Log.d(tag, msg, tr)
        }
    }

    override fun i(tag: String, msg: String) {
        if (Logger.shouldLog(tag, INFO)) {
            Log.i(tag, msg)
        }
    }

    override fun i(tag: String, msg: String, tr: Throwable?) {
        if (Logger.shouldLog(tag, INFO)) {
            Log.i(tag, msg, tr)
        }
    }

    override fun w(tag: String, msg: String) {
        if (Logger.shouldLog(tag, WARNING)) {
            Log.w(tag, msg)
        }
    }

    override fun w(tag: String, msg: String, tr: Throwable?) {
        if (Logger.shouldLog(tag, WARNING)) {
            Log.w(tag, msg, tr)
        }
    }

    override fun e(tag: String, msg: String) {
        if (Logger.shouldLog(tag, ERROR)) {
            Log.e(tag, msg)
        }
    }

    override fun e(tag: String, msg: String, tr: Throwable?) {
        if (Logger.shouldLog(tag, ERROR)) {
            Log.e(tag, msg, tr)
        }
    }

    /**
     * This is not filtered by Logger.shouldLog, so every pair is written at info priority under
     * the fixed tag "Device Info" as "key : value".
     */
    override fun setDeviceInfo(key: String, value: String) {
        Log.i("Device Info", "$key : $value")
    }

    /**
     * Indicates if a message of the given [LogLevel] is below the [currentLogLevel] and should not be logged.
     */
    private fun shouldNotLog(level: LogLevel): Boolean {
        return currentLogLevel.level > level.level
    }

    /**
     * Equality ignores currentLogLevel, and hashCode comes from the class's simple name, so all
     * instances hash alike as equals requires.
     */
    override fun equals(other: Any?): Boolean {
        return other is DefaultLogger
    }

    override fun hashCode(): Int {
        return DefaultLogger::class.java.simpleName.hashCode()
    }

}

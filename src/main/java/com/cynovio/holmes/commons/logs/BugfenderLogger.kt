package com.cynovio.holmes.commons.logs

import android.content.Context
import com.bugfender.sdk.Bugfender
import com.cynovio.holmes.commons.data.source.remote.NetworkException
import com.cynovio.holmes.commons.extensions.exception.stackTraceString
import com.cynovio.holmes.commons.extensions.exception.messageOrClassname
import com.cynovio.holmes.commons.logs.LogLevel.DEBUG
import com.cynovio.holmes.commons.logs.LogLevel.ERROR
import com.cynovio.holmes.commons.logs.LogLevel.INFO
import com.cynovio.holmes.commons.logs.LogLevel.WARNING
import java.net.SocketTimeoutException
import javax.net.ssl.SSLHandshakeException

/**
 * Bugfender is a remote logging device.
 *
 * The [currentLogLevel] indicates which levels will be sent. This will work as follows:
 *  - [LogLevel.DEBUG] All logs will be sent
 *  - [LogLevel.INFO] Logs with level INFO or more severe will be sent
 *  - [LogLevel.ERROR] Logs with level ERROR or more severe will be sent
 *  - [LogLevel.WARNING] Logs with level WARNING or more severe will be sent
 *
 * The [context] is necessary to instantiate Bugfender.
 *
 * The [key] is the application token of Bugfender.
 *
 * [isDebug] is passed to Bugfender on initialization.
 *
 * [isCrashReportingEnable] indicates if Bugfender's crash reporting should be enabled.
 *
 * Network, timeout and SSL handshake errors are not sent.
 */
class BugfenderLogger(private val currentLogLevel: LogLevel,
                      context: Context,
                      key: String, isDebug: Boolean,
                      isCrashReportingEnable: Boolean,
                      maximumStorage: Long = 50.times(1024).times(1024).toLong()) : LoggerContract {

    /**
     * Bugfender.init runs first so the storage limit and crash reporting below apply to an
     * initialized SDK; the default limit is 50 * 1024 * 1024 = 52,428,800 bytes.
     */
    init {
        Bugfender.init(context, key, isDebug)
        Bugfender.setMaximumLocalStorageSize(maximumStorage)
        if (isCrashReportingEnable) {
            Bugfender.enableCrashReporting()
        }
    }


    override fun d(tag: String, msg: String) {
        logToBugfender(DEBUG, tag, msg)
    }

    override fun d(tag: String, msg: String, tr: Throwable?) {
        logToBugfender(DEBUG, tag, msg, tr)
    }

    override fun i(tag: String, msg: String) {
        logToBugfender(INFO, tag, msg)
    }

    override fun i(tag: String, msg: String, tr: Throwable?) {
        logToBugfender(INFO, tag, msg, tr)
    }

    override fun w(tag: String, msg: String) {
        logToBugfender(WARNING, tag, msg)
    }

    override fun w(tag: String, msg: String, tr: Throwable?) {
        logToBugfender(WARNING, tag, msg, tr)
    }

    override fun e(tag: String, msg: String) {
        logToBugfender(ERROR, tag, msg)
    }

    override fun e(tag: String, msg: String, tr: Throwable?) {
        logToBugfender(ERROR, tag, msg, tr)
    }

    override fun setDeviceInfo(key: String, value: String) {
        Bugfender.setDeviceString(key, value)
    }


    private fun logToBugfender(logLevel: LogLevel, tag: String, msg: String, tr: Throwable? = null) {

        // A message is dropped when its level is below currentLogLevel, for example a DEBUG
        // message while currentLogLevel is INFO.
        if (currentLogLevel.level > logLevel.level) {
            return
        }

        // These throwables suppress the whole call, including the plain message line, not just the
        // issue.
        when (tr) {
            is NetworkException,
            is SocketTimeoutException,
            is SSLHandshakeException -> return
        }

        // Only the direct cause is checked; a NetworkException nested two levels deep is still
        // sent.
        if (tr?.cause is NetworkException) {
            return
        }

        when (logLevel) {
            DEBUG -> Bugfender.d(tag, msg)
            INFO -> Bugfender.i(tag, msg)
            WARNING -> Bugfender.w(tag, msg)
            ERROR -> Bugfender.e(tag, msg)
        }

        // The message goes out as a log line first, then the throwable is sent as a separate issue
        // with its stack trace.
        if (tr != null) {
            val stackTrace = "\ncaused by: ${tr.stackTraceString}"
            Bugfender.sendIssue(tag, "${tr.messageOrClassname()}$stackTrace")
        }
    }

    /**
     * All instances compare equal, so a collection of loggers holds at most one BugfenderLogger;
     * hashCode matches by using the class name.
     */
    override fun equals(other: Any?): Boolean {
        return other is BugfenderLogger
    }

    override fun hashCode(): Int {
        return BugfenderLogger::class.java.simpleName.hashCode()
    }

}

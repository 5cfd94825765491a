package com.cynovio.holmes.commons.logs

import android.util.Log
import com.cynovio.holmes.commons.logs.LogLevel.DEBUG
import com.cynovio.holmes.commons.logs.LogLevel.ERROR
import com.cynovio.holmes.commons.logs.LogLevel.INFO
import com.cynovio.holmes.commons.logs.LogLevel.WARNING
import com.crashlytics.android.Crashlytics

/**
 * Crashlytics is a remote logging device.
 *
 * The [currentLogLevel] indicates which levels will be sent. This will work as follows:
 *  - [LogLevel.DEBUG] All logs will be sent
 *  - [LogLevel.INFO] Logs with level INFO or more severe will be sent
 *  - [LogLevel.ERROR] Logs with level ERROR or more severe will be sent
 *  - [LogLevel.WARNING] Logs with level WARNING or more severe will be sent
 */
class CrashlyticsLogger(private val currentLogLevel: LogLevel) : LoggerContract {

    override fun d(tag: String, msg: String) {
        log(DEBUG, tag, msg)
    }

    /**
     * The throwable is discarded for debug and info; only w and e pass it on.
     */
    override fun d(tag: String, msg: String, tr: Throwable?) {
        log(DEBUG, tag, msg)
    }

    override fun i(tag: String, msg: String) {
        log(INFO, tag, msg)
    }

    override fun i(tag: String, msg: String, tr: Throwable?) {
        log(INFO, tag, msg)
    }

    override fun w(tag: String, msg: String) {
        log(WARNING, tag, msg)
    }

    override fun w(tag: String, msg: String, tr: Throwable?) {
        log(WARNING, tag, msg, tr)
    }

    override fun e(tag: String, msg: String) {
        log(ERROR, tag, msg)
    }

    override fun e(tag: String, msg: String, tr: Throwable?) {
        log(ERROR, tag, msg, tr)
    }

    override fun setDeviceInfo(key: String, value: String) {
        Crashlytics.setString(key, value)
    }

    private fun log(logLevel: LogLevel, tag: String, msg: String, tr: Throwable? = null) {
        // A message is dropped when its level is below currentLogLevel, for example INFO while
        // currentLogLevel is WARNING.
        if (currentLogLevel.level > logLevel.level) {
            return
        }

        when (logLevel) {
            DEBUG -> Crashlytics.log(Log.DEBUG, tag, msg)
            INFO -> Crashlytics.log(Log.INFO, tag, msg)
            WARNING -> Crashlytics.log(Log.WARN, tag, msg)
            ERROR -> Crashlytics.log(Log.ERROR, tag, msg)
        }

        // The exception is recorded after the log line and only when the level passed the filter
        // above.
        tr?.let {
            Crashlytics.logException(it)
        }
    }

}

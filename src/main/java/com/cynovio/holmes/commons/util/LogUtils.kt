/*
 * Builds log tags prefixed with "m2m" and capped at 23 characters, and wraps android.util.Log.
 * Debug and verbose output goes through Log.isLoggable, while info, warning and error log
 * directly.
 */
package com.cynovio.holmes.commons.util

import android.util.Log

object LogUtils {

    private val LOG_PREFIX = "m2m"
    private var LOG_PREFIX_LENGTH = LOG_PREFIX.length

    private val MAX_LOG_TAG_LENGTH = 23

    init {
        LOG_PREFIX_LENGTH = LOG_PREFIX.length
    }

    /**
     * A name longer than 20 characters is cut. A 24-character class name gives "m2m" plus its
     * first 19 characters, 22 in all. A 20-character name is kept whole and gives exactly 23.
     */
    fun makeLogTag(str: String): String {
        return if (str.length > MAX_LOG_TAG_LENGTH - LOG_PREFIX_LENGTH) {
            LOG_PREFIX + str.substring(0, MAX_LOG_TAG_LENGTH - LOG_PREFIX_LENGTH - 1)
        } else LOG_PREFIX + str
    }

    fun makeLogTag(cls: Class<*>): String {
        return makeLogTag(cls.simpleName)
    }

    /**
     * Debug and verbose messages are dropped unless Log.isLoggable reports that level enabled for
     * this tag. The other levels have no such check.
     */
    fun LOGD(tag: String, message: String) {
        if (Log.isLoggable(tag, Log.DEBUG)) {
            Log.d(tag, message)
        }
    }

    fun LOGD(tag: String, message: String, cause: Throwable) {
        if (Log.isLoggable(tag, Log.DEBUG)) {
            Log.d(tag, message, cause)
        }
    }

    fun LOGV(tag: String, message: String) {
        if (Log.isLoggable(tag, Log.VERBOSE)) {
            Log.v(tag, message)
        }
    }

    fun LOGV(tag: String, message: String, cause: Throwable) {
        if (Log.isLoggable(tag, Log.VERBOSE)) {
            Log.v(tag, message, cause)
        }
    }

    fun LOGI(tag: String, message: String) {
        Log.i(tag, message)
    }

    fun LOGW(tag: String, message: String) {
        Log.w(tag, message)
    }

    fun LOGE(tag: String, message: String) {
        Log.e(tag, message)
    }

    fun LOGE(tag: String, message: String, cause: Throwable) {
        Log.e(tag, message, cause)
    }

    fun LOGI(tag: String, message: String, cause: Throwable) {
        Log.i(tag, message, cause)
    }

    fun LOGW(tag: String, message: String, cause: Throwable) {
        Log.w(tag, message, cause)
    }

}

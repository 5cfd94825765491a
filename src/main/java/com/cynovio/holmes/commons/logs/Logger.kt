/*
 * Keeps a registry of log sinks and forwards each d, i, w and e call to the subset marked as group
 * loggers. allLoggers holds every logger registered through addLogger, once each. groupLoggers
 * holds only those added with isGroupLogger true. fileLogger and get search allLoggers from the
 * end, so the most recently added match wins. shouldLog combines a global minimum level with a
 * per-tag blacklist, but the forwarding methods here never consult it.
 */
package com.cynovio.holmes.commons.logs

object Logger {

    /**
     * Receives every call forwarded by this object. It is public and mutable, so loggers added
     * here directly bypass the duplicate check in addLogger.
     */
    val groupLoggers = ArrayList<LoggerContract>()

    @PublishedApi
    internal val allLoggers = ArrayList<LoggerContract>()

    /**
     * Entries are only ever appended here, and the same tag may appear more than once.
     */
    private val blackList: MutableList<BlackListEntry> = mutableListOf()

    /**
     * Requests whose numeric level is below this one are rejected by shouldLog.
     */
    var currentLogLevel: LogLevel = LogLevel.INFO

    @Deprecated("Will be removed in the future.", ReplaceWith("Logger.get()"))
    val fileLogger: FileLogger?
        get() {
            // Walks backwards so that the last FileLogger added is the one returned.
            val iterator = allLoggers.listIterator(allLoggers.size)
            while (iterator.hasPrevious()) {
                val logger = iterator.previous()
                if (logger is FileLogger) {
                    return logger
                }
            }
            return null
        }

    /**
     * Returns the most recently added logger of type [T], or null if there is none.
     */
    private inline fun <reified T : LoggerContract> get(): T? {
        val iterator = allLoggers.listIterator(allLoggers.size)
        while (iterator.hasPrevious()) {
            val logger = iterator.previous()
            if (logger is T) {
                return logger
            }
        }
        return null
    }

    /**
     * Provide your own loggers by calling this method
     * Implement the [LoggerContract] in your own implementation.
     * @param[logger] your logger implementation.
     * @param[isGroupLogger] group loggers also receive every call made through the log methods of this object.
     */
    fun addLogger(logger: LoggerContract, isGroupLogger: Boolean? = true) {
        // Duplicates are detected through contains, which uses equals. A logger added a second
        // time keeps its first group choice, and a null isGroupLogger counts as false.
        if (!allLoggers.contains(logger)) {
            allLoggers.add(logger)
            if (isGroupLogger == true) {
                groupLoggers.add(logger)
            }
        }
    }

    fun d(tag: String, msg: String, vararg args: Any) {
        groupLoggers.forEach {
            // Formats once per group logger. A format string that does not match args throws on
            // the first logger, so none of them receive the message.
            it.d(tag, String.format(msg, *args))
        }
    }

    fun d(tag: String, msg: String) {
        groupLoggers.forEach {
            it.d(tag, msg)
        }
    }

    fun d(tag: String, msg: String, tr: Throwable?) {
        groupLoggers.forEach {
            it.d(tag, msg, tr)
        }
    }

    fun i(tag: String, msg: String, vararg args: Any) {
        groupLoggers.forEach {
            it.i(tag, String.format(msg, *args))
        }
    }

    fun i(tag: String, msg: String) {
        groupLoggers.forEach {
            it.i(tag, msg)
        }
    }

    fun i(tag: String, msg: String, tr: Throwable?) {
        groupLoggers.forEach {
            it.i(tag, msg, tr)
        }
    }

    fun w(tag: String, msg: String) {

        groupLoggers.forEach {
            it.w(tag, msg)
        }
    }

    /**
     * A call without tr resolves to the two-argument overload above, because Kotlin prefers the
     * candidate that needs no defaults.
     */
    fun w(tag: String, msg: String, tr: Throwable? = null) {
        groupLoggers.forEach {
            it.w(tag, msg, tr)
        }
    }

    fun e(tag: String, msg: String) {
        groupLoggers.forEach {
            it.e(tag, msg)
        }
    }

    /**
     * Passes the device information to the group loggers
     */
    fun setDeviceInfo(tag: String, msg: String) {
        groupLoggers.forEach {
            it.setDeviceInfo(tag, msg)
        }
    }

    @Deprecated(message = "")
    fun logDatabaseError(tag: String, msg: String?) {
        // A null msg is rendered as the text null by the string template.
        groupLoggers.forEach { it.e(tag, "Database Error: $msg") }
    }

    fun e(tag: String, msg: String, tr: Throwable?) {
        groupLoggers.forEach {
            it.e(tag, msg, tr)
        }
    }

    private inline fun <reified T : LoggerContract> logErrorTo(tag: String, msg: String, tr: Throwable?) {
        // Reaches only the newest logger of type T, whether or not it is a group logger.
        get<T>()?.e(tag, msg, tr)
    }

    fun skipLoggingFor(tag: String, logLevel: LogLevel = LogLevel.getMaxLevel()) {
        // With the default level, every level up to the maximum is blacklisted for the tag.
        blackList.add(BlackListEntry(tag, logLevel))
    }

    fun shouldLog(tag: String, logLevel: LogLevel): Boolean {
        // Requests below currentLogLevel return false at once. Otherwise any entry for the tag
        // whose level is at or above the requested one suppresses it. For example, an entry at
        // level L blocks requests at L and below, but a request above L still logs.
        if (logLevel.level >= currentLogLevel.level) {
            blackList.find { it.tag == tag && it.logLevel.level >= logLevel.level }
        } else {
            return false
        }?.let {
            return false
        }
        return true
    }

    /**
     * One suppression rule that pairs a tag with the highest level it silences.
     */
    class BlackListEntry(
        val tag: String,
        val logLevel: LogLevel = LogLevel.getMaxLevel()
    )
}

package com.cynovio.holmes.commons.logs

enum class LogLevel(val code: String, val level: Int) {
    DEBUG("D", 0),
    INFO("I", 1),
    WARNING("W", 2),
    ERROR("E", 3);

    companion object {

        /**
         * Given an integer, return the log level
         *
         * @param level the int value
         * @return log level if exists in enum, null otherwise
         */
        fun getLogLevel(level: Int): LogLevel? {
            for (logLevel in LogLevel.values()) {
                if (logLevel.level == level) {
                    return logLevel
                }
            }
            // Any unmatched value, such as 4 or -1, yields null.
            return null
        }

        /**
         * Finds the most severe log level enum.
         *
         * @return LogLevel
         */
        fun getMaxLevel(): LogLevel {
            // values() returns a fresh array, so sorting it in place leaves the enum untouched.
            // The result is ERROR (3).
            val values = LogLevel.values()
            if (values.size > 1) {
                values.sortBy { it.level }
            }
            return values.last()
        }
    }
}

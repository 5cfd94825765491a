/*
 * Logging settings: the enabled flag and level are only set inside the class, and the file limits
 * are fixed.
 */
package com.cynovio.holmes.model

class LogParams {

    var logFileEnabled: Boolean = false
        private set

    val maxLogFiles: Long = 1

    val maxLogFileSize: Long = 10000

    var logLevel: Int = 0
        private set

    val bugfenderKey = "YOUR_BUGFENDER_APP_KEY"
}

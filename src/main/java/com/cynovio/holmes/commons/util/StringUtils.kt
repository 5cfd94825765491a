/*
 * Null-safe trimming of characters at or below space from both ends.
 */
package com.cynovio.holmes.commons.util

object StringUtils {
    fun trimToEmpty(str: String?): String {
        return str?.trim { it <= ' ' } ?: ""
    }

    fun trim(str: String?): String? {
        return str?.trim { it <= ' ' }
    }
}

package com.cynovio.holmes.commons.extensions.file

import java.util.Locale

object FileUtil {

    /**
     * @param filePath Filepath or filename given by the user.
     * @param isPeriodIncluded Indicate whether the dot before file extension should be returned.
     */
    fun getFileExtension(filePath: String?, isPeriodIncluded: Boolean = false): String? {
        filePath?.let {
            return@getFileExtension if (it.contains(".")) {
                if (isPeriodIncluded) {
                    // Uses the last dot, so "a.tar.gz" gives "gz" (or ".gz" with the period), and
                    // "Photo.JPG" gives "jpg".
                    return it.substring(it.lastIndexOf('.'), it.length).toLowerCase(Locale.getDefault())
                } else {
                    return it.substring(it.lastIndexOf('.') + 1, it.length).toLowerCase(Locale.getDefault())
                }
            } else {
                // Names with no dot have no extension.
                null
            }
        }

        return null
    }
}

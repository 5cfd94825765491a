/*
 * Turns file extensions into MIME types and back, trying three sources in order: the platform
 * MimeTypeMap, then the JDK's file name map (extension to type only), then KNOWN_TYPES. Input is
 * lower-cased with the root locale first, so "JPG" and "jpg" give the same answer in any device
 * language.
 */
package com.cynovio.holmes.commons.extensions.android

import android.webkit.MimeTypeMap
import java.net.URLConnection
import java.util.Locale

/**
 * MIME type and file extension lookups that ignore case and, where the platform map does not know
 * a type, fall back to the JDK's table and to the attachment types the app handles.
 */
internal object MimeTypeMapCompat {

    /**
     * A linked map keeps insertion order, so the reverse lookup gets the first extension listed
     * for a type: "image/jpeg" gives "jpg", not "jpeg".
     */
    private val KNOWN_TYPES = linkedMapOf(
            "jpg" to "image/jpeg",
            "jpeg" to "image/jpeg",
            "png" to "image/png",
            "gif" to "image/gif",
            "bmp" to "image/bmp",
            "webp" to "image/webp",
            "mp4" to "video/mp4",
            "3gp" to "video/3gpp",
            "webm" to "video/webm",
            "mkv" to "video/x-matroska",
            "pdf" to "application/pdf",
            "doc" to "application/msword",
            "docx" to "application/vnd.openxmlformats-officedocument.wordprocessingml.document",
            "xls" to "application/vnd.ms-excel",
            "xlsx" to "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet",
            "ppt" to "application/vnd.ms-powerpoint",
            "pptx" to "application/vnd.openxmlformats-officedocument.presentationml.presentation",
            "txt" to "text/plain",
            "csv" to "text/csv",
            "zip" to "application/zip")

    fun getMimeTypeFromExtension(extension: String?): String? {
        if (extension.isNullOrEmpty()) {
            return null
        }
        val ext = extension.toLowerCase(Locale.ROOT)
        // The JDK map looks types up by file name, so it is asked about a made-up name, e.g.
        // "file.pdf".
        return MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext)
                ?: URLConnection.getFileNameMap().getContentTypeFor("file.$ext")
                ?: KNOWN_TYPES[ext]
    }

    fun getExtensionFromMimeType(mimeType: String?): String? {
        if (mimeType.isNullOrEmpty()) {
            return null
        }
        val type = mimeType.toLowerCase(Locale.ROOT)
        // The JDK map has no type-to-name direction, so only the platform map and the table are
        // tried here.
        return MimeTypeMap.getSingleton().getExtensionFromMimeType(type)
                ?: KNOWN_TYPES.entries.firstOrNull { it.value == type }?.key
    }
}

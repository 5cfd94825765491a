/*
 * Describes the two kinds of media that can be captured. Each constant supplies a MIME prefix, an
 * app-private directory, a shared public directory and a fresh file name. getTypeFrom maps a MIME
 * string back to a constant by its prefix. DefaultCameraAppWrapper uses getPrivateDirectory when
 * no save directory is set, and generateFileName for every capture.
 */
package com.cynovio.holmes.commons.camera

import android.content.Context
import android.os.Environment
import java.io.File
import java.text.MessageFormat
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.UUID

/**
 * Kind of media the camera can capture.
 */
enum class MediaType {
    IMAGE {
        override val mimeTypePrefix = "image"

        override fun getPrivateDirectory(context: Context): File {
            // The directory lives under the app's internal filesDir. The result of mkdirs is
            // ignored, since it also returns false when the directory already exists.
            val storageDir = File(context.filesDir, "Pictures")
            storageDir.mkdirs()
            return storageDir
        }

        override fun getPublicDirectory(appName: String): File {
            // This is a subfolder named appName inside the shared Pictures directory, created only
            // when it is missing.
            val storageDir = File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), appName)
            if (!storageDir.exists()) {
                storageDir.mkdirs()
            }
            return storageDir
        }

        override fun generateFileName(): String {
            // Locale.US keeps the digits ASCII. The timestamp has only one-second resolution, so a
            // random UUID is appended to keep names apart. The result is "IMG_", the timestamp,
            // "-", the UUID and ".jpg".
            val timeStamp = SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(Date())
            return MessageFormat.format("IMG_{0}-${UUID.randomUUID()}.jpg", timeStamp)
        }
    },
    VIDEO {
        override val mimeTypePrefix = "video"

        override fun getPrivateDirectory(context: Context): File {
            val storageDir = File(context.filesDir, "Videos")
            storageDir.mkdirs()
            return storageDir
        }

        override fun getPublicDirectory(appName: String): File {
            // This mirrors the image case but uses the shared Movies directory.
            val storageDir = File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES), appName)
            if (!storageDir.exists()) {
                storageDir.mkdirs()
            }
            return storageDir
        }

        override fun generateFileName(): String {
            val timeStamp = SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(Date())
            return MessageFormat.format("VID_{0}-${UUID.randomUUID()}.mp4", timeStamp)
        }
    };

    abstract val mimeTypePrefix: String

    abstract fun getPrivateDirectory(context: Context): File

    abstract fun getPublicDirectory(appName: String): File

    abstract fun generateFileName(): String

    companion object {
        fun getTypeFrom(mimeType: String): MediaType? {
            return when {
                // The match is a case-insensitive prefix test without the slash. So "Image/PNG"
                // gives IMAGE, "video/mp4" gives VIDEO, and "audio/mpeg" falls through to null.
                mimeType.startsWith(IMAGE.mimeTypePrefix, ignoreCase = true) -> IMAGE
                mimeType.startsWith(VIDEO.mimeTypePrefix, ignoreCase = true) -> VIDEO
                else -> null
            }
        }
    }
}

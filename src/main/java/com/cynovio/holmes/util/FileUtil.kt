/*
 * Helpers for the app's media files: downscaling, rotating and converting images, copying, moving
 * and deleting files, MIME lookup, and reading GPS coordinates from image metadata. resizeImage
 * uses getImageScale to choose a power-of-two sample size, then getScaledBitmap to decode at that
 * size and apply the EXIF rotation, and writes the result as a JPEG into the private image
 * directory. Scheme handling is shared: isFileUri accepts only file, content and http URIs, and
 * both getMimeTypeFrom and streamFromUri rely on it.
 */
package com.cynovio.holmes.util

import android.content.ContentResolver
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.media.ExifInterface
import android.media.MediaScannerConnection
import android.net.Uri
import android.os.Build
import android.os.ParcelFileDescriptor
import android.provider.MediaStore
import android.text.TextUtils
import android.webkit.MimeTypeMap
import android.webkit.URLUtil

import com.cynovio.holmes.R
import com.cynovio.holmes.commons.camera.MediaType
import com.cynovio.holmes.commons.extensions.any.ifNotNull
import com.cynovio.holmes.commons.extensions.exception.messageOrClassname
import com.cynovio.holmes.commons.logs.Logger
import com.cynovio.holmes.commons.util.collection.CollectionUtil
import com.cynovio.holmes.commons.util.collection.Filter
import com.cynovio.holmes.domain.model.LatLongGeolocation
import com.cynovio.holmes.presentation.LocationAwareApplication
import com.drew.imaging.ImageMetadataReader
import com.drew.imaging.ImageProcessingException
import com.drew.metadata.exif.GpsDirectory
import com.google.common.io.Files

import java.io.ByteArrayOutputStream
import java.io.Closeable
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.text.DecimalFormat
import kotlin.math.ln
import kotlin.math.log10
import kotlin.math.max
import kotlin.math.pow
import kotlin.math.roundToInt

object FileUtil {

    private const val TAG = "FileUtil"

    private const val IMAGE_MAX_WIDTH = 600

    private const val IMAGE_MAX_HEIGHT = 600

    /**
     * Passed as the JPEG quality when resizeImage writes the downscaled image.
     */
    val MAX_COMPRESSION_QUALITY = 100

    val MIME_TYPE_JPEG = "image/jpeg"

    fun deleteFile(file: File) {
        if (file.delete()) {
            Logger.d(TAG, "File Successfully Deleted: ${file.name}")
        }
    }

    /**
     * Deletes the row whose "_data" column holds the file path from the external MediaStore files
     * table. The canonical path is tried first. The absolute path is tried only if no row matched
     * and it differs from the canonical one.
     */
    fun deleteFileFromMediaStore(contentResolver: ContentResolver, file: File) {
        val canonicalPath = try {
            file.canonicalPath
        } catch (e: IOException) {
            file.absolutePath
        }
        val uri = MediaStore.Files.getContentUri("external")
        val result = contentResolver.delete(uri, "_data=?", arrayOf(canonicalPath))
        if (result == 0) {
            val absolutePath = file.absolutePath
            if (absolutePath != canonicalPath) {
                contentResolver.delete(uri, "_data=?", arrayOf(absolutePath))
            }
        }
        // Only a single-row match on the first delete is logged, so a delete through the
        // absolute-path fallback is never logged.
        if (result == 1) {
            Logger.i(TAG, "Attachment File Deleted: ${file.path}")
        }
    }

    private fun getNewPrivateJpegFile(context: Context): File {
        val mediaStorageDir = MediaType.IMAGE.getPrivateDirectory(context)
        val fileName = MediaType.IMAGE.generateFileName()
        return File(mediaStorageDir, fileName)
    }

    /**
     * Only the last directory level is created by mkdir, and the returned file itself is not
     * created.
     */
    fun getNewTranscodedVideoPrivateFile(context: Context, originalFileName: String): File {
        val mediaStorageDir = MediaType.VIDEO.getPrivateDirectory(context)
        val transcodedDir = File(mediaStorageDir, "Transcoded")
        transcodedDir.mkdir()
        return File(transcodedDir, originalFileName)
    }

    /**
     * Resize Image file from Metadata
     *
     * @param file A media file with the file extension.
     * @param context A context for where to store the new file.
     * @return Smaller resolution media file, or the original file when no resize was done.
     */
    fun resizeImage(file: File, context: Context, isResizable: Boolean?): File? {
        // The original is kept when no scaling is needed, when decoding yields null, or when any
        // exception occurs. It is deleted only after the JPEG copy has been flushed and closed.
        Logger.i(TAG, "Resizing image file: ${file.name}")
        var out: FileOutputStream? = null
        // A scale of 1 means getImageScale found the image within bounds, rounded to no reduction,
        // or failed to read it.
        val scale = getImageScale(file)

        if (scale == 1) {
            Logger.i(TAG, "Resize is not needed, image fits max height and width: ${file.name}")
            return file
        }

        var resizedFile: File? = null
        try {
            // The sample size is applied only when isResizable is true. Otherwise the full-size
            // bitmap is still rotated, written as a new JPEG, and replaces the original.
            val finalBitmap = getScaledBitmap(file, scale, isResizable) ?: return file
            resizedFile = getNewPrivateJpegFile(context)
            out = FileOutputStream(resizedFile)
            finalBitmap.compress(Bitmap.CompressFormat.JPEG, MAX_COMPRESSION_QUALITY, out)
            out.flush()
            out.close()

            val result = file.delete()
            if (result) {
                Logger.i(TAG, "File Deleted: ${file.name}")
            }
        } catch (e: Exception) {
            Logger.w(TAG, "Error reading image file" + e.message)
            return file
        } finally {
            closeStream(out)
        }
        Logger.i(TAG, "Resized file [name: ${resizedFile?.name} size: ${resizedFile?.length() ?: 0}]")
        return resizedFile
    }

    /**
     * Passing -1 as the sample size decodes at full resolution, because BitmapFactory treats any
     * inSampleSize of 1 or less as 1.
     */
    fun getBitmap(imagePath: String): Bitmap? {
        val imageUri = Uri.parse(imagePath)
        val imageFile = File(imageUri.path)
        return getScaledBitmap(imageFile, -1, true)
    }

    fun getMimeTypeFrom(contentUri: Uri): String? {
        val context = LocationAwareApplication.context
        return try {
            // A file URI gets its MIME type from its extension, lowercased. Content and http URIs
            // are resolved by the content resolver, which is also the fallback when isFileUri
            // rejects the scheme.
            if (isFileUri(contentUri)) {
                MimeTypeMap.getFileExtensionFromUrl(contentUri.toString())
                    .ifNotNull {
                        MimeTypeMap.getSingleton().getMimeTypeFromExtension(it.toLowerCase())
                    }
            } else {
                context.contentResolver.getType(contentUri)
            }
        } catch (e: UnsupportedSchemeException) {
            Logger.w(TAG, "Unsupported uri: $contentUri")
            context.contentResolver.getType(contentUri)
        }
    }

    fun isMediaType(mimeType: String) = isVideoType(mimeType) || isImageType(mimeType)

    fun isVideoType(mimeType: String) = MediaType.VIDEO == MediaType.getTypeFrom(mimeType)

    fun isImageType(mimeType: String) = MediaType.IMAGE == MediaType.getTypeFrom(mimeType)

    /**
     * Returns null if the file cannot be opened or decoded. With isResizable true, the decoded
     * width and height are divided by scale.
     */
    fun getScaledBitmap(file: File, scale: Int, isResizable: Boolean?): Bitmap? {
        var finalBitmap: Bitmap? = null
        var inputStream: FileInputStream? = null
        val options = BitmapFactory.Options()
        if (isResizable == true) {
            options.inSampleSize = scale
        }
        try {
            inputStream = FileInputStream(file)
            try {
                finalBitmap = BitmapFactory.decodeStream(inputStream, null, options)
                val actualUri = Uri.fromFile(file)
                // The EXIF orientation is read from the file path, not from the stream used to
                // decode the pixels.
                val orientation = ExifInterface(actualUri.path).getAttribute(ExifInterface.TAG_ORIENTATION)
                finalBitmap?.let {
                    val degree = getDegree(orientation)
                    // For an orientation of 6 the decoded bitmap is replaced by a copy rotated 90
                    // degrees. Unrotated images keep the decoded bitmap.
                    if (degree != 0f) {
                        finalBitmap = createRotatedBitmap(it, degree)
                    }
                }
            } finally {
                closeStream(inputStream)
            }
        } catch (e: Exception) {
            Logger.w(TAG, "Error converting image file to bitmap" + e.message)
        } finally {
            closeStream(inputStream)
        }
        // allocationByteCount exists only from KITKAT onward, so older versions report byteCount.
        Logger.i(TAG, "scaled bitmap size: ${finalBitmap?.run { if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) byteCount else allocationByteCount }}")
        return finalBitmap
    }

    private fun getImageScale(file: File): Int {
        var scale = 1
        var inputStream: FileInputStream? = null
        val options = BitmapFactory.Options()
        // inJustDecodeBounds fills only outWidth and outHeight, without allocating pixels.
        options.inJustDecodeBounds = true
        try {
            inputStream = FileInputStream(file)
            try {
                BitmapFactory.decodeStream(inputStream, null, options)
                // Example: a 2400x1800 image gives 600/2400 = 0.25, ln 0.25 / ln 0.5 = 2, scale 4,
                // which decodes to 600x450. A 1000-pixel side gives 0.74, rounded to 1, so scale
                // 2. A 700-pixel side gives 0.22, rounded to 0, so scale 1 and no resize.
                // IMAGE_MAX_WIDTH is the reference for both sides.
                if (options.outHeight > IMAGE_MAX_HEIGHT || options.outWidth > IMAGE_MAX_WIDTH) {
                    // Power-of-two sample size that brings the larger side close to the max size
                    scale = 2.0.pow(
                        (ln(IMAGE_MAX_WIDTH / max(options.outHeight, options.outWidth).toDouble()) / ln(0.5))
                            .roundToInt()
                    ).toInt()
                }
            } finally {
                closeStream(inputStream)
            }
        } catch (e: IOException) {
            Logger.w(TAG, "Error retrieving image scale")
        } finally {
            closeStream(inputStream)
        }
        return scale
    }

    /**
     * Close failures are logged and swallowed, so cleanup never throws.
     */
    private fun closeStream(closeable: Closeable?) {
        if (closeable != null) {
            try {
                closeable.close()
            } catch (e: IOException) {
                Logger.w(TAG, e.messageOrClassname())
            }
        }
    }

    /**
     * Maps EXIF orientation codes to clockwise rotation: 6 gives 90, 3 gives 180, 8 gives 270. Any
     * other value, including the mirrored codes, gives 0.
     */
    fun getDegree(exifOrientation: String) = when (exifOrientation) {
        "6" -> 90.0f
        "3" -> 180.0f
        "8" -> 270.0f
        else -> 0.0f
    }

    /**
     * Returns null when degree is 0, so callers keep their own bitmap in that case. Otherwise the
     * filtered copy is rotated about the origin, and createBitmap sizes it to the rotated bounds.
     */
    fun createRotatedBitmap(bm: Bitmap, degree: Float): Bitmap? {
        var bitmap: Bitmap? = null
        if (degree != 0f) {
            val matrix = Matrix().apply { setRotate(degree) }
            bitmap = Bitmap.createBitmap(bm, 0, 0, bm.width, bm.height, matrix, true)?.apply {
                density = 10
            }
        }
        return bitmap
    }

    fun byteArrayToBitmap(imageBytes: ByteArray): Bitmap =
        BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.size)

    fun bitmapToByteArray(bitmap: Bitmap): ByteArray {
        val stream = ByteArrayOutputStream()
        // PNG is lossless, so the quality argument of 0 is ignored.
        bitmap.compress(Bitmap.CompressFormat.PNG, 0, stream)
        return stream.toByteArray()
    }

    /**
     * Copies into the shared image or video directory named after the app, keeping the source
     * file. The media scanner is then notified so the copy shows up in gallery apps.
     */
    fun copyMediaToPublicFolder(mediaFile: File, mimeType: String, context: Context) {
        val publicDirectory = when {
            isImageType(mimeType) -> MediaType.IMAGE.getPublicDirectory(context.resources.getString(R.string.app_name))
            isVideoType(mimeType) -> MediaType.VIDEO.getPublicDirectory(context.resources.getString(R.string.app_name))
            else -> null
        }
        if (publicDirectory == null) {
            Logger.e(TAG, "Cannot copy file. Unsupported media file: $mimeType")
            return
        }
        try {
            val file = File(publicDirectory, mediaFile.name)
            // Any existing file with the same name is overwritten by the copy.
            file.createNewFile()
            Files.copy(mediaFile, file)
            MediaScannerConnection.scanFile(context, arrayOf(file.path), null, null)
        } catch (e: IOException) {
            Logger.e(TAG, "Error while copying media file.", e)
        }
    }

    /**
     * Moves the file into the private video directory. The source is deleted only after the copy
     * succeeds. Returns the new file's file URI string, or an empty string when the copy throws.
     */
    fun copytoInternalStorage(originalFile: File, context: Context): String {
        val publicDirectory = MediaType.VIDEO
                .getPrivateDirectory(context).apply {
                    mkdirs()
                }
        val file = File(publicDirectory, originalFile.name)
        file.createNewFile()

        try {
            Files.copy(originalFile, file)
            if (originalFile.exists()) {
                originalFile.delete()
            }
            MediaScannerConnection.scanFile(context, arrayOf(file.path), null, null)
            return Uri.fromFile(file).toString()
        } catch (e: IOException) {
            Logger.e(TAG, "Error while copying media file.", e)
            return ""
        }
    }

    /**
     * Deletes only paths under the app's internal files directory. Anything else is refused and
     * returns false.
     */
    fun deletePrivateFile(privateFileUriString: String, context: Context): Boolean {
        if (isInPrivateFolder(privateFileUriString, context)) {
            val filePath = Uri.parse(privateFileUriString).path
            val file = File(filePath)
            val result = file.delete()
            if (result) {
                Logger.d(TAG, "Attachment File Deleted: $filePath")
            } else {
                Logger.w(TAG, "File $filePath was not deleted. File exist? ${file.exists()}.")
            }
            return result
        } else {
            Logger.w(TAG, "File $privateFileUriString is not private and was not deleted.")
            return false
        }
    }

    fun isInPrivateFolder(uriString: String, context: Context): Boolean {
        if (TextUtils.isEmpty(uriString)) {
            return false
        }
        val uriPath = Uri.parse(uriString).path
        val appFileStorage = context.filesDir.path
        // A plain string-prefix test against filesDir. An empty or blank input returns false
        // before parsing.
        return uriPath.startsWith(appFileStorage)
    }

    fun getReadableFileSize(fileSize: Long): String {
        if (fileSize <= 0) {
            return "0 Bytes"
        }
        val unit = arrayOf("Bytes", "kB", "MB", "GB", "TB")
        // Finds the 1024-based unit by taking log base 1024 of the size. Example: 1536 bytes gives
        // 1.06, truncated to 1, and 1536/1024 formats as 1.5 kB. Units go up to TB.
        val digitGroups = (log10(fileSize.toDouble()) / log10(1024.0)).toInt()
        return DecimalFormat("#,##0.#").format(fileSize / 1024.0.pow(digitGroups.toDouble())) + " " + unit[digitGroups]
    }

    fun getRealPathFromUri(context: Context, contentUri: Uri): String {
        val proj = arrayOf<String>(MediaStore.Images.Media.DATA)
        // Throws if the provider returns no cursor. The value of the DATA column in the first row
        // is returned.
        val cursor = context.contentResolver.query(contentUri, proj, null, null, null)!!
        try {
            val column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA)
            cursor.moveToFirst()
            return cursor.getString(column_index)
        } finally {
            cursor.close()
        }
    }

    /**
     * The stream opened from the URI is closed by use after parsing. A failure to open it is
     * logged and yields null.
     */
    fun getLocationFromImageUri(imageUri: Uri): LatLongGeolocation? {
        return try {
            val stream = streamFromUri(imageUri)
            stream.use { getLocationFromImageStream(it) }
        } catch (e: IOException) {
            Logger.w(TAG, "Cannot extract location from image [ $imageUri ]: ${e.message}")
            return null
        }
    }

    /**
     * A null stream yields null. Metadata parse failures are logged and also yield null.
     */
    fun getLocationFromImageStream(imageStream: InputStream?): LatLongGeolocation? {
        try {
            val metadata = imageStream?.let { ImageMetadataReader.readMetadata(it) }
            val gpsDirectory = metadata?.let {
                CollectionUtil.findOne(it.getDirectoriesOfType(GpsDirectory::class.java), FILTER_DIRECTORY_WITH_VALID_GEOLOCATION)
            }
            if (gpsDirectory != null) {
                return gpsDirectory.geoLocation.run { LatLongGeolocation(latitude, longitude) }
            }
        } catch (e: IOException) {
            Logger.w(TAG, "Unable to parse exif data.")
        } catch (e: ImageProcessingException) {
            Logger.w(TAG, "Unable to parse exif data.")
        }
        return null
    }

    /**
     * Accepts only a GPS directory with a geolocation whose latitude and longitude are both
     * non-zero, so a 0,0 position counts as missing.
     */
    private val FILTER_DIRECTORY_WITH_VALID_GEOLOCATION = object : Filter<GpsDirectory> {
        override fun shouldAdd(gpsDirectory: GpsDirectory) =
            gpsDirectory.geoLocation != null && gpsDirectory.geoLocation.longitude != 0.0 && gpsDirectory.geoLocation.latitude != 0.0
    }

    @Throws(UnsupportedSchemeException::class)
    fun isFileUri(uri: Uri): Boolean {
        val isFileScheme = ContentResolver.SCHEME_FILE == uri.scheme
        if (ContentResolver.SCHEME_CONTENT == uri.scheme || isFileScheme || URLUtil.isHttpUrl(uri.toString())) {
            return if (ContentResolver.SCHEME_CONTENT == uri.scheme) false else isFileScheme
        } else {
            throw UnsupportedSchemeException("${uri.scheme} is not supported.")
        }
    }

    @Throws(IOException::class)
    fun streamFromUri(uri: Uri): InputStream? {
        // http and https URLs are rejected before any stream is opened.
        if (URLUtil.isNetworkUrl(uri.toString())) {
            throw UnsupportedSchemeException()
        }
        try {
            if (isFileUri(uri)) {
                return FileInputStream(uri.path)
            }
            val parcelFileDescriptor = LocationAwareApplication.context.contentResolver.openFileDescriptor(uri, "r")
            // AutoCloseInputStream closes the file descriptor when the stream is closed, so the
            // caller owns and must close the returned stream.
            parcelFileDescriptor?.let { return ParcelFileDescriptor.AutoCloseInputStream(it) }
        } catch (e: UnsupportedSchemeException) {
            Logger.w(TAG, "Unsupported uri: $uri")
        }
        // Reached when the scheme is rejected by isFileUri or when the resolver returns no
        // descriptor.
        Logger.w(TAG, "Unable to get image from URI.")
        return null
    }
}

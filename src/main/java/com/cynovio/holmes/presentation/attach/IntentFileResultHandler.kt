/*
 * Turns a URI returned by a file or capture intent into a FileAttachment and hands it to a
 * subclass's onResult. getResultFile first classifies the URI as a file or content URI and
 * extracts a filename and MIME type. It rejects duplicates through the presenter, copies the data
 * into an app-private directory chosen by MIME type, and reads the location from images. Most
 * failures are reported through View and end as a null result, while duplicates are raised as
 * DuplicateAttachmentException. View and Presenter are the contracts the handler uses to display
 * state and to register attachments.
 */
package com.cynovio.holmes.presentation.attach

import android.Manifest
import android.net.Uri
import android.provider.MediaStore
import android.provider.OpenableColumns

import com.cynovio.holmes.commons.camera.MediaType
import com.cynovio.holmes.commons.logs.Logger
import com.cynovio.holmes.data.source.local.SettingsLocalDataSource
import com.cynovio.holmes.domain.model.LatLongGeolocation
import com.cynovio.holmes.model.repo.TaskAttachment
import com.cynovio.holmes.presentation.LocationAwareApplication
import com.cynovio.holmes.presentation.PermissionProvider
import com.cynovio.holmes.util.FileUtil
import com.cynovio.holmes.util.UnsupportedSchemeException
import com.google.common.io.ByteStreams
import com.google.common.io.Files

import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException

/**
 * permissionProvider may be null, and then gallery copies are skipped with a warning.
 */
abstract class IntentFileResultHandler constructor(
        internal val view: View,
        protected val presenter: Presenter,
        private val permissionProvider: PermissionProvider?
) {

    interface Presenter {

        fun addAttachment(uri: Uri, originalFilename: String, fileSize: Long, captureLoc: LatLongGeolocation?): TaskAttachment

        fun attemptAddAttachment(fileAttachment: FileAttachment, originalVideoFileSize: Long?)

        fun hasDuplicateOf(fileName: String): Boolean

    }

    interface View {

        fun showDocumentList(isVisible: Boolean)

        fun showMediaGrid(isVisible: Boolean)

        fun showEmptyDocumentView(isVisible: Boolean)

        fun showEmptyMediaView(isVisible: Boolean)

        fun enableActionMenuItems(isEnabled: Boolean)

        fun showTranscodeInProgressMessage()

        fun showRemainingSpaceForMediaAttachment(fileSizeInMb: Long)

        fun showTotalFileSizeExceeded()

        fun showTotalFileSizeExceededAfterTranscode()

        fun showUnableToAttachErrorMessage()

        fun showFileNotFound()

        fun showFileUnknownErrorMessage(name: String)

        fun showFileNotSupportedErrorMessage(fileExtension: String)

        fun showDownloadCompleteMessage()

        fun showDuplicateAttachmentError()

        fun showNoFileBrowserAvailable()

        val documentListAdapter: DocumentListAdapter

        val mediaGridAdapter: MediaAdapter
    }

    /**
     * Receives null when the URI could not be turned into a copied file, and each subclass decides
     * how to use a non-null result.
     */
    internal abstract fun onResult(result: FileAttachment?)

    /**
     * Only DuplicateAttachmentException is caught here. The NullPointerException that
     * getResultFile throws for a missing filename propagates to the caller.
     */
    fun onResult(resultContent: Uri) {
        try {
            onResult(getResultFile(resultContent))
        } catch (e: DuplicateAttachmentException) {
            view.showDuplicateAttachmentError()
        }
    }

    /**
     * Files already inside the app's private folder are returned unchanged, and other files are
     * copied under their own name into the directory for their MIME type. An IOException shows an
     * error message and is rethrown, and getResultFile then returns null.
     */
    private fun copyFileToPrivateDirectory(resultContent: Uri, mimeType: String): File {
        val inFile = File(resultContent.path)
        val context = LocationAwareApplication.contextApp

        var outFile = inFile
        if (!FileUtil.isInPrivateFolder(resultContent.path, context)) {
            val filename = inFile.name

            try {
                outFile = getTargetPrivateFile(filename, mimeType)
                outFile.createNewFile()
                Files.copy(inFile, outFile)
            } catch (e: IOException) {
                Logger.w(TAG, "Cannot copy file to private directory:\n" + e.message)
                view.showUnableToAttachErrorMessage()
                throw e
            }

        }
        return outFile
    }

    /**
     * Copies only when the save-to-gallery setting is on and the write permission is granted. A
     * null MIME type throws NullPointerException out of this method.
     */
    fun copyFileToPublicDirectory(resizedFile: File) {
        val isSaveToGallery = SettingsLocalDataSource.getInstance().isSavePhotoToGallery
        if (isSaveToGallery) {
            if (permissionProvider != null && permissionProvider.hasPermission(
                            Manifest.permission.WRITE_EXTERNAL_STORAGE)
            ) {
                val mimeType = FileUtil.getMimeTypeFrom(Uri.fromFile(resizedFile)) ?: throw NullPointerException()
                FileUtil.copyMediaToPublicFolder(resizedFile, mimeType, LocationAwareApplication.contextApp)
            } else {
                Logger.w(TAG,
                        "App has no permission to write in external storage. File was not copied in gallery.")
            }
        }
    }

    /**
     * Reads the content through a read-only file descriptor, which use closes on every path. It
     * shows an error and returns null when no name or descriptor is available, or when any
     * IOException occurs, including the invalid-name check in getTargetPrivateFile.
     */
    private fun copyContentFileToPrivateDirectory(contentUri: Uri, mimeType: String): File? {
        val context = LocationAwareApplication.contextApp
        try {
            val pfd = context.contentResolver.openFileDescriptor(contentUri, "r")
            pfd.use {
                val filename = getFileNameFromProvider(contentUri)

                if (filename != null && pfd != null) {
                    val outFile = getTargetPrivateFile(filename, mimeType)

                    outFile.createNewFile()

                    // Create input and output streams to copy the file content
                    FileInputStream(pfd.fileDescriptor).use { inputStream ->
                        FileOutputStream(outFile).use { outputStream ->
                            // Read content of filename into the created outFile
                            ByteStreams.copy(inputStream, outputStream)
                        }
                    }

                    return outFile
                } else {
                    view.showUnableToAttachErrorMessage()
                    Logger.w(TAG, "Unable to retrieve content: " + contentUri.toString())
                    return null
                }
            }
        } catch (e: IOException) {
            view.showUnableToAttachErrorMessage()
            return null
        }

    }

    /**
     * Media MIME types go to the private directory of their MediaType, and every other type goes
     * to filesDir/Others, which is created if needed.
     */
    private fun getTargetPrivateFile(filename: String, mimeType: String): File {
        val context = LocationAwareApplication.contextApp

        var privateDir: File
        if (FileUtil.isMediaType(mimeType)) {
            privateDir = MediaType.getTypeFrom(mimeType)!!.getPrivateDirectory(context)
        } else {
            privateDir = File(context.filesDir, "Others")
            privateDir.mkdirs()
        }

        // File(filename).name drops any directories, so 'a/b.jpg' becomes 'b.jpg'. The
        // canonical-parent check then rejects names such as '..' that would still resolve outside
        // privateDir.
        val target = File(privateDir, File(filename).name)
        if (target.canonicalFile.parentFile != privateDir.canonicalFile) {
            throw IOException("Invalid file name: $filename")
        }
        return target
    }

    @Throws(DuplicateAttachmentException::class)
    private fun getResultFile(uri: Uri): FileAttachment? {
        var locationLatLng: LatLongGeolocation? = null

        val isFileUri: Boolean
        // An unsupported scheme ends the attempt with an error message and a null result.
        try {
            isFileUri = FileUtil.isFileUri(uri)
        } catch (e: UnsupportedSchemeException) {
            view.showUnableToAttachErrorMessage()
            Logger.w(TAG, "Unable to retrieve content: " + uri.toString())
            return null
        }

        val filename = extractFilenameFromUri(uri, isFileUri!!)
        // A failed MIME lookup is only logged, leaving mimeType empty, and the copy still goes
        // ahead with that empty type.
        var mimeType = ""
        try {
            mimeType = FileUtil.getMimeTypeFrom(uri)
                    ?: throw NullPointerException()
        } catch (e: NullPointerException) {
            Logger.w(TAG, "Unable to retrieve mime type for file: " + filename)
        }

        // The duplicate check needs a name, so a missing name stops here before any copying.
        if (filename == null) {
            throw NullPointerException()
        }

        // This check runs before copying, so a duplicate leaves no new file in private storage.
        if (presenter.hasDuplicateOf(filename)) {
            throw DuplicateAttachmentException(filename)
        }

        val file: File?
        if (isFileUri) {
            file = try {
                copyFileToPrivateDirectory(uri, mimeType)
            } catch (e: IOException) {
                return null
            }
        } else {
            file = copyContentFileToPrivateDirectory(uri, mimeType)
        }
        // The location is read from the source URI, not from the private copy.
        if (FileUtil.isImageType(mimeType)) {
            locationLatLng = FileUtil.getLocationFromImageUri(uri)
        }

        // file can be null here when the content copy failed, and the attachment is still built.
        return FileAttachment(file, filename, locationLatLng, mimeType)
    }

    private fun extractFilenameFromUri(uri: Uri, isFileUri: Boolean): String? {
        return if (isFileUri) {
            File(uri.path).name
        } else {
            getFileNameFromProvider(uri)
        }
    }

    /**
     * Reads only the first row of the query. It prefers the DISPLAY_NAME column and otherwise
     * takes the last segment of the DATA path, so '/sdcard/DCIM/a.jpg' gives 'a.jpg'. The cursor
     * is closed in finally on both paths.
     */
    private fun getFileNameFromProvider(contentUri: Uri): String? {
        val uri = LocationAwareApplication.contextApp.contentResolver
                .query(contentUri, null, null, null, null) ?: return null

        try {
            val nameIndex = uri.getColumnIndex(OpenableColumns.DISPLAY_NAME)
            uri.moveToFirst()

            val dispName = uri.getString(nameIndex)
            if (dispName != null) {
                return dispName
            }
            val dataPath: String = uri.getString(uri.getColumnIndex(MediaStore.MediaColumns.DATA))
            val slash = dataPath.lastIndexOf("/") + 1
            return dataPath.substring(slash)
        } finally {
            uri.close()
        }
    }

    companion object {
        private val TAG = IntentFileResultHandler::class.java!!.getSimpleName()
    }

}

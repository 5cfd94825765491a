/*
 * Takes a file picked through an intent, checks that it exists and that its extension is in the
 * allowed list from settings, then passes it to the presenter together with any recorded original
 * video size. A null result does nothing. A missing file or an unsupported type goes to a view
 * error instead of the presenter. The video size set through setOriginalVideoFileSize is sent with
 * each later result.
 */
package com.cynovio.holmes.presentation.attach

import android.text.TextUtils
import com.cynovio.holmes.commons.extensions.file.getFileExtension
import com.cynovio.holmes.data.source.SettingsDataSource
import com.cynovio.holmes.presentation.PermissionProvider
import java.io.File

class DocumentBrowseResultHandler(
    view: IntentFileResultHandler.View,
    presenter: IntentFileResultHandler.Presenter,
    private val settingsDataSource: SettingsDataSource,
    permissionProvider: PermissionProvider
) : IntentFileResultHandler(view, presenter, permissionProvider) {
    /**
     * Stays null until setOriginalVideoFileSize is called; once set, it is sent with every later
     * attachment, not just the next one.
     */
    private var originalVideoFileSize: Long? = null

    public override fun onResult(fileAttachment: FileAttachment?) {
        if (fileAttachment == null) {
            return
        }

        val file = fileAttachment.file
        if (file == null) {
            view.showFileNotFound()
        } else if (!isSupportedFileType(file)) {
            handleFormatNotSupported(file)
        } else {
            presenter.attemptAddAttachment(fileAttachment, originalVideoFileSize)
        }
    }

    /**
     * Adds the running totals kept by the document list adapter and the media grid adapter.
     */
    private val totalAttachmentsFileSize: Long
        get() = view.documentListAdapter.totalFileSize + view.mediaGridAdapter.totalFileSize

    /**
     * Sets the original video file size that is passed along when the attachment is added.
     */
    fun setOriginalVideoFileSize(fileSize: Long) {
        originalVideoFileSize = fileSize
    }

    /**
     * check file extension if its already supported
     */
    private fun isSupportedFileType(file: File): Boolean {
        // The allowed-list check uses getFileExtension(true), while the error message below uses
        // getFileExtension(), so the text checked and the text shown may differ.
        val fileExtension = file.getFileExtension(true)
        return if (fileExtension != null) settingsDataSource.attachmentFileTypes.contains(fileExtension) else false
    }

    /**
     * show error inform that format is not supported
     */
    private fun handleFormatNotSupported(file: File) {
        val fileExtension = file.getFileExtension()
        // A null or empty extension falls back to showing the file name in the error.
        if (!TextUtils.isEmpty(fileExtension)) {
            view.showFileNotSupportedErrorMessage(fileExtension!!)
        } else {
            view.showFileUnknownErrorMessage(file.name)
        }
    }

    companion object {
        val TAG: String = DocumentBrowseResultHandler::class.java.simpleName!!
    }
}

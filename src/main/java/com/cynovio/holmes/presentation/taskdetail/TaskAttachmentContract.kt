/*
 * Declares the MVP contract for a task's attachments screen. The View shows media in a grid and
 * documents in a list, each with its own empty-state toggle. The Presenter covers both starting
 * capture, recording or browsing and receiving the resulting Uri, plus taps on existing
 * attachments. The Navigator opens the camera, recorder, file browser and viewers. Permission
 * issues the runtime permission requests and revokes camera URI grants.
 */
package com.cynovio.holmes.presentation.taskdetail

import android.net.Uri
import com.cynovio.holmes.commons.ui.mvp.BasePresenter
import com.cynovio.holmes.model.repo.ServiceType
import com.cynovio.holmes.model.repo.Task
import com.cynovio.holmes.model.repo.TaskAttachment
import com.cynovio.holmes.model.repo.TaskScreen
import com.cynovio.holmes.presentation.attach.DocumentListAdapter
import com.cynovio.holmes.presentation.attach.MediaAdapter

interface TaskAttachmentContract {

    interface View {
        /**
         * Nullable and mutable, so a view can exist before any presenter is attached to it.
         */
        var attachmentPresenter: Presenter?
        val mediaGridAdapter: MediaAdapter
        val documentListAdapter: DocumentListAdapter

        fun setTaskEditable(taskEditable: Boolean)
        fun setPhotoSyncEnabled(photoSyncingEnabled: Boolean)
        fun add(attachment: TaskAttachment)
        fun showEmptyMediaView(isVisible: Boolean)
        fun showEmptyDocumentView(isVisible: Boolean)
        fun showMediaGrid(isVisible: Boolean)
        fun showDocumentList(isVisible: Boolean)
        fun showNoFileBrowserAvailable()
        fun showInvalidMimetype()

    }

    interface Presenter : BasePresenter {
        fun onTaskLoaded(task: Task)
        fun onTaskScreenLoaded(taskScreen: TaskScreen?)
        fun onPhotoCaptured(data: Uri)
        fun onVideoRecorded(data: Uri)
        fun onDocumentSelected(data: Uri)
        fun onDownloadDocumentClicked(taskAttachment: TaskAttachment)
        fun capturePhoto()
        fun recordVideo()
        fun browseFile()
        fun handleNoAvailableFileBrowser()
        fun removeMediaAttachment(taskAttachment: TaskAttachment)
        fun showImageViewerScreen(mediaUri: String, images: ArrayList<String>)
        fun showAttachments()
        fun playVideo(mediaUri: String)
        fun removeDocumentAttachment(taskAttachment: TaskAttachment)
        fun reloadAttachments(attachment: TaskAttachment)
        fun viewAttachment(mobileFileName: String, mimeType: String)
        fun onRequestBrowseFile()
        fun onRequestCapturePhoto()
        fun onRequestRecordVideo()
        fun isDeleteAttachmentEnabled(attachment: TaskAttachment): Boolean

        /**
         * State held on the presenter that any holder of the contract can both read and overwrite.
         */
        var isTaskAttachmentsUpdated: Boolean
        var taskServiceType: ServiceType?
    }

    interface Navigator {
        fun capturePhoto()
        /**
         * Unlike the other navigator calls, recording also takes a file size value.
         */
        fun recordVideo(fileSize: Long)
        fun browseFile()
        fun showImageViewerScreen(mediaUri: String, images: ArrayList<String>)
        fun playVideo(mediaUri: String)
        fun viewAttachment(mobileFileName: String, mimeType: String)
    }

    interface Permission {
        fun requestPictureCamera(permissions: Array<String>)
        fun requestPictureWriteExternal(permissions: Array<String>)
        fun requestVideoAudio(permissions: Array<String>)
        fun requestVideoCamera(permissions: Array<String>)
        fun requestVideoCameraAudio(permissions: Array<String>)
        fun requestVideoWriteExternal(permissions: Array<String>)
        /**
         * Vararg, unlike the array-taking requests above, so an existing array must be spread with
         * * when passed.
         */
        fun requestBrowseFileReadExternal(vararg permissions: String)
        fun revokeUriPermissionsForCamera()
    }
}

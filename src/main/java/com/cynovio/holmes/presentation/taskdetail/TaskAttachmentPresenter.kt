/*
 * Manages the attachments of one task: it gates photo, video and document capture behind runtime
 * permission checks, takes the results from the camera or file picker, and keeps the on-screen
 * lists, the task's attachment list and a running byte total in step. Captured URIs go to the
 * result handlers, which are built with this presenter. attemptAddAttachment applies the total
 * size budget, and addAttachment then saves the attachment through a use case and shows it at
 * once. onTaskLoaded must run before the results arrive, because the task and the video handler
 * are set there. Each add or remove also marks the task dirty in the session.
 */
package com.cynovio.holmes.presentation.taskdetail

import android.Manifest
import android.content.Context
import android.net.Uri
import android.util.Log
import android.webkit.URLUtil
import com.cynovio.holmes.commons.logs.Logger
import com.cynovio.holmes.commons.usecase.UseCase
import com.cynovio.holmes.commons.usecase.UseCaseCallback
import com.cynovio.holmes.commons.usecase.UseCaseHandler
import com.cynovio.holmes.commons.usecase.UseCaseRequest
import com.cynovio.holmes.commons.usecase.UseCaseResponse
import com.cynovio.holmes.data.source.RemoteConfigDataSource
import com.cynovio.holmes.data.source.SessionValuesDataSource
import com.cynovio.holmes.data.source.SettingsDataSource
import com.cynovio.holmes.data.source.TaskDetailSessionDataSource
import com.cynovio.holmes.data.source.TaskVideoTranscodeDataSource
import com.cynovio.holmes.data.source.local.AttachmentLocalDataSource
import com.cynovio.holmes.domain.model.LatLongGeolocation
import com.cynovio.holmes.domain.usecase.task.GetAttachmentUseCase
import com.cynovio.holmes.domain.usecase.task.InvalidMimeTypeException
import com.cynovio.holmes.model.repo.Address
import com.cynovio.holmes.model.repo.ServiceType
import com.cynovio.holmes.model.repo.Task
import com.cynovio.holmes.model.repo.TaskAttachment
import com.cynovio.holmes.model.repo.TaskScreen
import com.cynovio.holmes.presentation.DownloadManager
import com.cynovio.holmes.presentation.LocationAwareApplication
import com.cynovio.holmes.presentation.PermissionProvider
import com.cynovio.holmes.presentation.attach.DocumentBrowseResultHandler
import com.cynovio.holmes.presentation.attach.FileAttachment
import com.cynovio.holmes.presentation.attach.ImageCaptureResultHandler
import com.cynovio.holmes.presentation.attach.IntentFileResultHandler
import com.cynovio.holmes.presentation.attach.RecordVideoResultHandler
import com.cynovio.holmes.presentation.splash.model.AppCompatFlags
import com.cynovio.holmes.service.TaskService
import com.cynovio.holmes.util.DateTimeUtil
import com.cynovio.holmes.util.FileUtil
import com.cynovio.holmes.util.TaskAttachmentUtil
import java.io.File
import java.net.URI
import java.text.MessageFormat

/**
 * Serves both as the presenter of the attachment contract and as the presenter the intent result
 * handlers receive. All collaborators come in through the constructor, and the view is bound back
 * to this instance in init.
 */
class TaskAttachmentPresenter(private val intentFileResultHandlerView: IntentFileResultHandler.View,
                              private val permission: TaskAttachmentContract.Permission,
                              private val view: TaskAttachmentContract.View,
                              private val navigator: TaskAttachmentContract.Navigator,
                              private val taskService: TaskService,
                              private val taskVideoTranscodeDataSource: TaskVideoTranscodeDataSource,
                              private val downloadManager: DownloadManager,
                              private val settingsDataSource: SettingsDataSource,
                              private val sessionPreferences: SessionValuesDataSource, private val taskDetailSession: TaskDetailSessionDataSource,
                              private val remoteConfigDataSource: RemoteConfigDataSource,
                              private val permissionProvider: PermissionProvider, private val context: Context, private val useCaseHandler: UseCaseHandler, private val getAttachmentUseCase: GetAttachmentUseCase, private val addAttachmentUseCase: UseCase<UseCaseRequest<TaskAttachment>, UseCaseResponse<TaskAttachment>>,
                              private val
                              getAllAttachmentByTaskIdUseCase: UseCase<UseCaseRequest<Int>, UseCaseResponse<List<TaskAttachment>>>) : TaskAttachmentContract.Presenter, IntentFileResultHandler.Presenter {

    /**
     * Bit test on the compatibility flags. Infix and binds tighter than !=, so the code reads
     * (flags and bit) != 0. The value is read once, at construction, and decides whether
     * showAttachments lists every attachment or only local and sync-enabled ones.
     */
    private val isAttachmentSubmissionImplemented: Boolean = sessionPreferences.appCompatFlags and AppCompatFlags.AttachmentSubmission.flag != 0

    var task: Task? = null
    /**
     * The string form of the attachment id that goes into the download URL. Both playVideo and
     * onDownloadDocumentClicked overwrite it.
     */
    private var lastDownloadedAttachmentId: String? = null
    var taskScreen: TaskScreen? = null
    override var taskServiceType: ServiceType? = null
    /**
     * Set to true on every result callback and every removal, and never set back to false in this
     * presenter.
     */
    override var isTaskAttachmentsUpdated: Boolean = false
    /**
     * Bytes currently attached. showAttachments rebuilds it from the two adapters, addAttachment
     * raises it and the remove methods lower it. attemptAddAttachment compares it with the
     * configured maximum.
     */
    private var totalAttachmentsSize: Long = 0
    private val documentBrowseResultHandler: DocumentBrowseResultHandler = DocumentBrowseResultHandler(intentFileResultHandlerView,
            this, settingsDataSource, permissionProvider)
    private val imageCaptureResultHandler: ImageCaptureResultHandler = ImageCaptureResultHandler(intentFileResultHandlerView,
            this, permissionProvider, sessionPreferences, remoteConfigDataSource)
    /**
     * Stays null until a task with a task number is loaded, so onVideoRecorded does nothing with
     * the recording before then.
     */
    private var recordVideoResultHandler: RecordVideoResultHandler? = null

    companion object {
        val TAG: String = TaskAttachmentPresenter::class.java.simpleName
    }

    init {
        // Registers this presenter on the view, so the view can call back as soon as it is built.
        this.view.attachmentPresenter = this
    }

    private fun isTaskEditable(): Boolean {
        return taskService.isTaskEditable(task, taskScreen)
    }

    /**
     * Replaces a null attachment list with an empty one, so later add, remove and lookup calls on
     * task.attachments find a list. The video handler is rebuilt on each call, using the new task
     * number.
     */
    override fun onTaskLoaded(task: Task) {
        this.task = task
        if (this.task!!.attachments == null) {
            this.task!!.attachments = ArrayList()
        }

        if (this.task?.taskNumber != null) {
            recordVideoResultHandler = RecordVideoResultHandler(intentFileResultHandlerView,
                this, permissionProvider, taskVideoTranscodeDataSource, this.task?.taskNumber!!, context,
                documentBrowseResultHandler, sessionPreferences, remoteConfigDataSource)
        }
    }

    override fun onTaskScreenLoaded(taskScreen: TaskScreen?) {
        this.taskScreen = taskScreen
    }

    /**
     * The handler gets the URI first. The updated flag and the dirty task id are then set whatever
     * the handler does with it.
     */
    override fun onDocumentSelected(data: Uri) {
        documentBrowseResultHandler.onResult(data)

        isTaskAttachmentsUpdated = true
        if (task != null) {
            taskDetailSession.lastDirtyTaskId = task?.mobileTaskId!!
        }
    }

    /**
     * Camera URI grants are revoked before the result is processed, the same as in
     * onVideoRecorded.
     */
    override fun onPhotoCaptured(data: Uri) {
        permission.revokeUriPermissionsForCamera()

        imageCaptureResultHandler.onResult(data)

        isTaskAttachmentsUpdated = true
        if (task != null) {
            taskDetailSession.lastDirtyTaskId = task?.mobileTaskId!!
        }
    }

    /**
     * Resolves the URI to a file path and wraps the file, its name and any location from the URI
     * into a FileAttachment for the video handler.
     */
    override fun onVideoRecorded(data: Uri) {
        permission.revokeUriPermissionsForCamera()

        val fileName = FileUtil.getRealPathFromUri(context, data)
        val file = File(fileName)
        val originalFileName = file.name
        val originalLocation = FileUtil.getLocationFromImageUri(data)
        val attachment = FileAttachment(file,
                originalFileName, originalLocation)
        recordVideoResultHandler?.onResult(attachment)

        isTaskAttachmentsUpdated = true
        if (task != null) {
            taskDetailSession.lastDirtyTaskId = task?.mobileTaskId!!
        }
    }

    /**
     * Deletion is allowed only when the signed-in agent wrote the attachment and the task can
     * still be edited. A missing agent id or author id always yields false.
     */
    override fun isDeleteAttachmentEnabled(attachment: TaskAttachment): Boolean {
        if (sessionPreferences.agentId == null) {
            return false
        }
        return attachment.authorId != null && sessionPreferences.agentId == attachment.authorId
                && isTaskEditable()
    }

    /**
     * Removes the attachment from the media grid lists, deletes its local copy, lowers both size
     * totals and drops it from the task's list. A failed file delete is only logged and does not
     * stop the removal.
     */
    override fun removeMediaAttachment(taskAttachment: TaskAttachment) {
        val mediaGridAdapter = view.mediaGridAdapter
        val attachmentUri = TaskAttachmentUtil.getAttachmentUri(taskAttachment)

        if (task != null) {
            taskDetailSession.lastDirtyTaskId = task?.mobileTaskId!!
        }
        mediaGridAdapter.attachments.remove(taskAttachment)
        mediaGridAdapter.images.remove(attachmentUri)
        if (attachmentUri != null) {
            // Remove the local copy of the media file from the device

            if (!FileUtil.deletePrivateFile(attachmentUri, mediaGridAdapter.parentFragment)) {
                Logger.w(AttachmentLocalDataSource.TAG, "Delete of private file failed, file location: $attachmentUri")
            }
        }
        // The adapter's and the running size totals shrink by the removed attachment's size, which
        // frees budget for new media.
        mediaGridAdapter.totalFileSize -= taskAttachment.fileSize
        totalAttachmentsSize -= taskAttachment.fileSize
        isTaskAttachmentsUpdated = true
        // Emptiness is read after the removal, so the empty view and the grid reflect what
        // remains.
        val isMediaAttachmentEmpty = mediaGridAdapter.isEmpty
        if (task?.attachments != null) {
            task?.attachments?.remove(taskAttachment)
        }
        view.showEmptyMediaView(isMediaAttachmentEmpty)
        view.showMediaGrid(!isMediaAttachmentEmpty)
        Logger.i(TaskDetailPresenter.TAG, "Media Attachment deleted.")
    }

    override fun showImageViewerScreen(mediaUri: String, images: ArrayList<String>) {
        navigator.showImageViewerScreen(mediaUri, images)
    }

    /**
     * An http URL means a server-side video, which needs write storage permission before it can be
     * downloaded. Any other URI is played locally through the navigator.
     */
    override fun playVideo(mediaUri: String) {
        if (URLUtil.isHttpUrl(mediaUri)) {
            // Video Attachment
            if (!permissionProvider.hasPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                val permissions = ArrayList<String>()
                permissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                permission.requestVideoWriteExternal(permissions.toTypedArray())
            } else {
                // The attachment id is the last path segment, so a path ending in /attachment/42
                // gives 42. A non-numeric segment makes toInt throw NumberFormatException.
                val path = URI(mediaUri).path
                val segments = path.split("/")
                val idStr = segments[segments.size - 1]
                val attachmentId = idStr.toInt()

                // The attachment is looked up first to get its file name for the download. The id
                // is also stored in the session.
                useCaseHandler.execute(getAttachmentUseCase, UseCaseRequest(attachmentId),
                        object : UseCaseCallback<UseCaseResponse<TaskAttachment>> {
                            override fun onSuccess(response: UseCaseResponse<TaskAttachment>?) {
                                val attachment = response?.responseValue
                                lastDownloadedAttachmentId = idStr
                                taskDetailSession.lastDownloadedAttachmentId = attachmentId

                                // Download the file
                                val url = MessageFormat.format(sessionPreferences.baseUrl!! + "/api/attachment/{0}", lastDownloadedAttachmentId)
                                // No second download starts for a URL the download manager reports
                                // as already downloaded.
                                if (!downloadManager.isFileCurrentlyDownloaded(url)) {
                                    downloadManager.downloadVideo(url, attachment?.fileName!!)
                                }
                            }

                            override fun onFailure(error: Exception) {
                                Logger.w(TAG, "Searching for attachment failed.")
                            }
                        })
            }
        } else {
            // Local Video Attachment
            navigator.playVideo(mediaUri)
        }
    }

    override fun onRequestBrowseFile() {
        // Opens the file browser only when read permission is held. Otherwise it asks for the
        // permission instead.
        if (permissionProvider.hasPermission(Manifest.permission.READ_EXTERNAL_STORAGE)) {
            navigator.browseFile()
        } else {
            permission.requestBrowseFileReadExternal(Manifest.permission.READ_EXTERNAL_STORAGE)
        }
    }

    override fun handleNoAvailableFileBrowser() {
        Log.e(TaskDetailPresenter.TAG, "No suitable File Manager was found.")
        // Tells the user that no app on the device can browse for files.
        view.showNoFileBrowserAvailable()
    }

    override fun recordVideo() {
        navigator.recordVideo(0)
    }

    override fun capturePhoto() {
        navigator.capturePhoto()
    }

    override fun browseFile() {
        navigator.browseFile()
    }

    /**
     * Mirrors removeDocumentAttachment's media counterpart, but works on the document list
     * adapter. It lowers the same running total.
     */
    override fun removeDocumentAttachment(taskAttachment: TaskAttachment) {
        val urlStringAdapter = view.documentListAdapter
        val attachmentUri = TaskAttachmentUtil.getAttachmentUri(taskAttachment)

        if (task != null) {
            taskDetailSession.lastDirtyTaskId = task?.mobileTaskId!!
        }
        urlStringAdapter.taskAttachments.remove(taskAttachment)
        if (attachmentUri != null) {
            // Remove the local copy of the document file from the device
            if (!FileUtil.deletePrivateFile(attachmentUri, urlStringAdapter.parentFragment)) {
                Logger.w(AttachmentLocalDataSource.TAG, "Delete of private file failed, file location: $attachmentUri")
            }
        }
        urlStringAdapter.totalFileSize -= taskAttachment.fileSize
        totalAttachmentsSize -= taskAttachment.fileSize
        isTaskAttachmentsUpdated = true
        // Read after the removal, so an emptied list switches to the empty-document view.
        val isDocumentAttachmentEmpty = urlStringAdapter.isEmpty
        if (task?.attachments != null) {
            task?.attachments?.remove(taskAttachment)
        }
        view.showEmptyDocumentView(isDocumentAttachmentEmpty)
        view.showDocumentList(!isDocumentAttachmentEmpty)
        Logger.i(TaskDetailPresenter.TAG, "Document Attachment deleted.")
    }

    override fun viewAttachment(mobileFileName: String, mimeType: String) {
        navigator.viewAttachment(mobileFileName, mimeType)
    }

    /**
     * Without write permission the download is not queued, and permission is requested instead.
     * With it, the document is fetched by its id from the same attachment endpoint playVideo uses.
     */
    override fun onDownloadDocumentClicked(taskAttachment: TaskAttachment) {
        if (!permissionProvider.hasPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            permission.requestBrowseFileReadExternal(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        } else {
            lastDownloadedAttachmentId = taskAttachment.id
            // Download the file
            val url = MessageFormat.format(sessionPreferences.baseUrl!! + "/api/attachment/{0}", lastDownloadedAttachmentId)
            if (!downloadManager.isFileCurrentlyDownloaded(url)) {
                downloadManager.download(url, taskAttachment.fileName!!)
            }
        }
    }

    /**
     * Collects the missing permissions among write storage, audio and camera. When none are
     * missing, it shows the remaining budget and starts recording. Otherwise the request variant
     * is chosen by checking camera and audio together first, then audio, then camera, and finally
     * write storage alone.
     */
    override fun onRequestRecordVideo() {
        val requestPermissions = mutableListOf<String>()

        if (!permissionProvider.hasPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            requestPermissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        }

        if (!permissionProvider.hasPermission(Manifest.permission.RECORD_AUDIO)) {
            requestPermissions.add(Manifest.permission.RECORD_AUDIO)
        }

        if (!permissionProvider.hasPermission(Manifest.permission.CAMERA)) {
            requestPermissions.add(Manifest.permission.CAMERA)
        }

        if (requestPermissions.isEmpty()) {

            // Remaining space comes from the two adapters' totals, not from totalAttachmentsSize.
            // Integer division floors the result: with a 20 MB limit and 5.5 MB used, it shows 14.
            val remainingTotalBytes = settingsDataSource.attachmentTotalMaxFileSize - (view.mediaGridAdapter.totalFileSize + view.documentListAdapter.totalFileSize)
            intentFileResultHandlerView.showRemainingSpaceForMediaAttachment(remainingTotalBytes / (1024 * 1024))

            recordVideo()
        } else if (requestPermissions.contains(Manifest.permission.RECORD_AUDIO) && requestPermissions.contains(Manifest.permission.CAMERA)) {
            permission.requestVideoCameraAudio(requestPermissions.toTypedArray())
        } else if (requestPermissions.contains(Manifest.permission.RECORD_AUDIO)) {
            permission.requestVideoAudio(requestPermissions.toTypedArray())
        } else if (requestPermissions.contains(Manifest.permission.CAMERA)) {
            permission.requestVideoCamera(requestPermissions.toTypedArray())
        } else {
            permission.requestVideoWriteExternal(requestPermissions.toTypedArray())
        }
    }

    /**
     * Write storage is needed only when photos are also saved to the gallery. Camera permission is
     * always required. The camera request variant is preferred whenever the camera permission is
     * missing.
     */
    override fun onRequestCapturePhoto() {
        val requestPermissions = ArrayList<String>()
        if (settingsDataSource.isSavePhotoToGallery) {
            if (!permissionProvider.hasPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                requestPermissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE)
            }
        }

        if (!permissionProvider.hasPermission(Manifest.permission.CAMERA)) {
            requestPermissions.add(Manifest.permission.CAMERA)
        }

        if (requestPermissions.isEmpty()) {
            navigator.capturePhoto()
        } else if (requestPermissions.contains(Manifest.permission.CAMERA)) {
            permission.requestPictureCamera(requestPermissions.toTypedArray())
        } else {
            permission.requestPictureWriteExternal(requestPermissions.toTypedArray())
        }
    }

    /**
     * Finds the stored attachment with the same id and replaces it in a copy of the list. The copy
     * then becomes the task's list. If no id matches, the index is -1 and the list is left alone.
     * The view is refreshed in either case.
     */
    override fun reloadAttachments(taskAttachment: TaskAttachment) {
        val retrievedAttachment = task?.attachments?.firstOrNull { it.id == taskAttachment.id }
        val retrievedAttachmentIndex = task?.attachments?.indexOf(retrievedAttachment) ?: -1
        if (retrievedAttachmentIndex >= 0) {
            task?.attachments = task?.attachments?.toMutableList()?.apply { set(retrievedAttachmentIndex, taskAttachment) }
        }
        showAttachments()
    }

    /**
     * Loads the task's attachments asynchronously by mobile task id and rebuilds both adapters
     * from the result. Nothing is loaded when the task or its id is null.
     */
    override fun showAttachments() {
        val taskId = task?.mobileTaskId
        if (task != null && taskId != null) {
            useCaseHandler.execute(getAllAttachmentByTaskIdUseCase, UseCaseRequest(taskId),
                    { response ->
                        if (taskServiceType != null) {
                            view.setPhotoSyncEnabled(taskServiceType!!.isAttachmentSyncEnabled)
                        }
                        view.setTaskEditable(isTaskEditable())

                        val taskAttachments = response?.responseValue
                        // An empty or null result leaves the adapters, the running total and the
                        // empty views unchanged.
                        if (taskAttachments != null && taskAttachments.isNotEmpty()) {
                            Logger.i(TaskDetailPresenter.TAG, "Total no. of taskAttachments = ${taskAttachments.size}")
                            view.mediaGridAdapter.clearMedia()
                            view.documentListAdapter.clearDocuments()

                            if (isAttachmentSubmissionImplemented) {
                                // Show every attachment of the task.
                                for (taskAttachment in taskAttachments) {
                                    view.add(taskAttachment)
                                }
                            } else {
                                // Show only local attachments, unless attachment sync is enabled for the service type.
                                for (taskAttachment in taskAttachments) {
                                    // Because || short-circuits, taskServiceType is only
                                    // dereferenced for attachments that are not local.
                                    if (taskAttachment.isLocalAttachment || taskServiceType!!.isAttachmentSyncEnabled) {
                                        view.add(taskAttachment)
                                    }
                                }
                            }

                            Logger.d(TAG, "Total no. of taskAttachments = ${taskAttachments.size}")
                            if (view.mediaGridAdapter != null && view.documentListAdapter != null) {
                                // The running total is replaced by the adapters' totals, so it
                                // matches what is shown after a reload. Only the document views
                                // are toggled here.
                                totalAttachmentsSize = view.mediaGridAdapter.totalFileSize + view.documentListAdapter.totalFileSize

                                val isDocumentAttachmentEmpty = view.documentListAdapter.isEmpty
                                view.showEmptyDocumentView(isDocumentAttachmentEmpty)
                                view.showDocumentList(!view.documentListAdapter.isEmpty)
                            }
                        }
                    },
                    { error ->
                        Logger.e(TAG, "Error encountered while searching for attachments of task: ${task?.taskNumber}", error)
                    })
        }
    }

    /**
     * Builds a TaskAttachment for the captured file, with an optional capture location, the
     * current time and the MIME type. It starts an asynchronous save, adds the attachment to the
     * view and raises the running total. The attachment is returned before the save finishes.
     */
    override fun addAttachment(uri: Uri, originalFilename: String, fileSize: Long, captureLoc: LatLongGeolocation?): TaskAttachment {
        val location: Address?
        if (captureLoc != null) {
            location = Address(captureLoc.latitude,
                    captureLoc.longitude)
        } else {
            location = null
            Logger.w(TAG, "No location was captured for attachment $originalFilename")
        }

        val capturedDateTime = DateTimeUtil.dateAndConvertToWebformatToDate

        var mimeType = FileUtil.getMimeTypeFrom(uri)

        // A null MIME type shows an error and throws. attemptAddAttachment catches the exception,
        // so nothing is saved or counted.
        @Suppress("SENSELESS_COMPARISON")
        if (mimeType == null) {
            // Show error message and do not proceed if this occurs. Cannot be sure if it is a valid format or not if it is null.
            view.showInvalidMimetype()
            throw InvalidMimeTypeException("Invalid Mimetype: $uri")
        }
        mimeType = mimeType!!

        // mobile_file_name is the uri of the attachment for Image & Video type,
        // else the file path

        val mobileFileName = if (FileUtil.isImageType(mimeType) || FileUtil.isVideoType(mimeType)) uri.toString() else uri.path
        val attachment = TaskAttachment.Builder().mobileFileName(mobileFileName)
                .authorId(sessionPreferences.agentId!!)
                .capturedLocation(location)
                .originalFileName(originalFilename)
                .fileName(originalFilename)
                .fileSize(fileSize)
                .tenantId(sessionPreferences.tenantId!!)
                .mimeType(mimeType)
                .capturedDateTime(capturedDateTime)
                .uploadedDateTime(capturedDateTime) // upload date time is same as captured datetime for android
                .build()
        attachment.task = task


        useCaseHandler.execute(addAttachmentUseCase, UseCaseRequest(attachment),
                object : UseCaseCallback<UseCaseResponse<TaskAttachment>> {
                    override fun onSuccess(response: UseCaseResponse<TaskAttachment>?) {
                        // The saved attachment is added to the task's list only if no entry there
                        // already has the same mobile attachment id. Repeated callbacks therefore
                        // do not duplicate it.
                        val taskAttachment = task?.attachments?.firstOrNull { it.mobileTaskAttachmentId == response?.responseValue?.mobileTaskAttachmentId }

                        if (response?.responseValue != null && taskAttachment == null) {
                            task?.attachments?.add(response.responseValue)
                        }

                        Logger.d(TAG, "Successfully saved attachment: ${attachment.mobileFileName}")
                    }

                    override fun onFailure(error: Exception) {
                        Logger.e(TAG, "Error encountered when trying to save Attachment. ", error)
                    }
                })
        // Runs right after the save is started, whether or not the save later succeeds.
        view.add(attachment)
        totalAttachmentsSize += fileSize

        return attachment
    }

    override fun hasDuplicateOf(fileName: String): Boolean {
        // Returns false when there is no task or no attachment list.
        return task?.attachments?.any { it.isSameFileAs(fileName) } ?: false
    }

    /**
     * Adds a file only if it fits the remaining total budget. If it does not fit, the file is
     * discarded.
     */
    override fun attemptAddAttachment(fileAttachment: FileAttachment, originalVideoFileSize: Long?) {
        var file = fileAttachment.file
        var fileUri = Uri.fromFile(file)
        // Images are resized before the check, so the size counted is that of the resized copy.
        if (FileUtil.isImageType(fileAttachment.mimeType!!)) {
            file = FileUtil.resizeImage(file!!, LocationAwareApplication.context, true)
            fileUri = Uri.fromFile(file)
        }

        // The limit check uses the length of file, resized for images. For example, a 20 MB limit, 18
        // MB already attached and a 3 MB file gives 21 MB, which is rejected.
        if (totalAttachmentsSize + file!!.length() > settingsDataSource.attachmentTotalMaxFileSize) {
            if (FileUtil.isVideoType(fileAttachment.mimeType)) {
                intentFileResultHandlerView.showTotalFileSizeExceededAfterTranscode()
            } else {
                intentFileResultHandlerView.showTotalFileSizeExceeded()
            }

            // On rejection the original file is deleted. The resized copy is deleted too when it
            // is a different path, because File equality compares paths.
            FileUtil.deleteFile(fileAttachment.file!!)
            if (file != fileAttachment.file) {
                FileUtil.deleteFile(file)
            }
        } else {
            // The length is read again from the file that passed the check.
            try {
                addAttachment(fileUri, fileAttachment.originalFilename,
                        file!!.length(), fileAttachment.originalLocation)
            } catch (e: InvalidMimeTypeException) {
                // The user has already been shown the invalid MIME type message inside
                // addAttachment, so this only logs.
                Logger.w(TAG, "Invalid Mimetype: $fileUri")
            }
        }
    }

    /**
     * No lifecycle work is done here. State comes from onTaskLoaded and the result callbacks.
     */
    override fun start() {

    }

    override fun stop() {

    }
}

/*
 * Tracks a video transcode for one task and mirrors it on the attachment screen. When transcoding
 * starts, it flags the task as transcoding, adds the original file as a temporary attachment and
 * locks the action menu. It then reports progress to the grid. On success it swaps that temporary
 * attachment for the transcoded file; on error it falls back to the original file. Each phase
 * posts a VideoTranscodeEvent after changing the transcoding flag.
 */
package com.cynovio.holmes.presentation.attach

import android.content.ContentResolver
import android.content.Context
import android.net.Uri
import android.os.Handler
import android.os.Looper

import com.cynovio.holmes.commons.broadcast.event.EventBusFactory
import com.cynovio.holmes.commons.extensions.any.ifNotNull
import com.cynovio.holmes.commons.logs.Logger
import com.cynovio.holmes.data.source.RemoteConfigDataSource
import com.cynovio.holmes.data.source.SessionValuesDataSource
import com.cynovio.holmes.data.source.TaskVideoTranscodeDataSource
import com.cynovio.holmes.domain.model.LatLongGeolocation
import com.cynovio.holmes.domain.usecase.task.InvalidMimeTypeException
import com.cynovio.holmes.model.repo.TaskAttachment
import com.cynovio.holmes.presentation.taskdetail.VideoTranscodeEvent
import com.cynovio.holmes.util.FileUtil
import com.cynovio.holmes.util.ToastManager
import com.google.common.eventbus.EventBus

import java.io.File

import org.m4m.IProgressListener

/**
 * Listens to progress updates from the video transcoder and updates the task attachment grid view
 */
internal class TranscodeProgressListener(private val originalFile: FileAttachment,
                                         private val transcodedFileUri: org.m4m.Uri,
                                         private val taskNumber: String,
                                         internal var view: IntentFileResultHandler.View,
                                         private var presenter: IntentFileResultHandler.Presenter,
                                         private val context: Context,
                                         private val taskVideoTranscodeDataSource: TaskVideoTranscodeDataSource,
                                         private val documentBrowseResultHandler: DocumentBrowseResultHandler,
                                         private val contentResolver: ContentResolver,
                                         private val sessionValuesDataSource: SessionValuesDataSource,
                                         private val remoteConfigDataSource: RemoteConfigDataSource
                                         ) : IProgressListener{

    /**
     * Placeholder added in onMediaStart. It stays null if onMediaStart has not run or
     * addAttachment threw InvalidMimeTypeException, and then onMediaDone removes nothing.
     */
    private var originalTaskAttachment: TaskAttachment? = null
    /**
     * Bound to the main looper, so every block posted through it runs on the main thread, whatever
     * thread the callback came from.
     */
    private val handler: Handler = Handler(Looper.getMainLooper())
    private val eventBus = EventBusFactory.getInstance().eventBus

    companion object {
        internal val TAG = "TranscodeProgressListener"
    }

    override fun onMediaStart() {
        handler.post{
            taskVideoTranscodeDataSource.setIsTranscodingAttachment(taskNumber, true)
            // Posted after the flag is set, so subscribers see the task as transcoding.
            eventBus!!.post(VideoTranscodeEvent())

            // geo is null when no location is returned, and the attachment is then added without
            // coordinates.
            val location = sessionValuesDataSource.getCurrentLocation(remoteConfigDataSource.locationMaxAgeInMillis)
            val geo = location?.let{
                LatLongGeolocation(it.latitude, it.longitude)
            }
            // The untouched original is shown as an attachment while transcoding runs. On an
            // invalid MIME type the failure is only logged and the grid is still shown.
            try {
                originalTaskAttachment = presenter.addAttachment(
                        Uri.fromFile(originalFile.file),
                        originalFile.originalFilename,
                        originalFile.file!!.length(),
                        geo)
            } catch(e: InvalidMimeTypeException) {
                Logger.e(TAG, "Invalid Mimetype: ${Uri.fromFile(originalFile.file)}")
            }

            // The menu stays disabled until onMediaDone or onError turns it back on.
            view.enableActionMenuItems(false)
            view.showEmptyMediaView(false)
            view.showMediaGrid(true)
        }
    }
    override fun onMediaProgress(progress: Float) {
        handler.post {
            // Progress is keyed by the original file's name, the same file added as the
            // placeholder in onMediaStart.
            view.mediaGridAdapter.setTranscodeProgress(originalFile.file!!.name, progress)
        }
    }
    override fun onMediaPause() {}
    override fun onMediaStop() {}
    override fun onMediaDone() {
        // The transcoder output path is wrapped in a file-scheme Uri for onResult below.
        val path = transcodedFileUri.string
        val uri = Uri.Builder().scheme("file").path(path).build()

        // The original size is recorded from the untranscoded file before the transcoded copy is
        // handed on.
        documentBrowseResultHandler.setOriginalVideoFileSize(originalFile.file!!.length())
        documentBrowseResultHandler.copyFileToPublicDirectory(File(path))
        // The placeholder, if onMediaStart added one, is removed and replaced by the
        // transcoded file.
        handler.post {
            originalTaskAttachment.ifNotNull {
                view.mediaGridAdapter.view.removeMediaAttachment(it)
                // The original is deleted from the MediaStore only when a placeholder was added
                // for it.
                FileUtil.deleteFileFromMediaStore(contentResolver, originalFile.file)
            }

            documentBrowseResultHandler.onResult(uri)
            // Cleared only after the result has been handed to documentBrowseResultHandler, so
            // listeners see the transcode as finished once the file is attached.
            taskVideoTranscodeDataSource.setIsTranscodingAttachment(taskNumber, false)
            eventBus!!.post(VideoTranscodeEvent())

            view.enableActionMenuItems(true)
        }
    }
    override fun onError(e: java.lang.Exception) {
        // Unlike onMediaDone, the flag is cleared and the event posted right away on the calling
        // thread, before any UI work.
        taskVideoTranscodeDataSource.setIsTranscodingAttachment(taskNumber, false)
        eventBus!!.post(VideoTranscodeEvent())
        Logger.e(TAG, "Error transcoding video.", e)

        handler.post {
            val uri = Uri.fromFile(originalFile.file)
            documentBrowseResultHandler.setOriginalVideoFileSize(originalFile.file!!.length())
            // The original file replaces the failed transcode as the attachment result.
            documentBrowseResultHandler.onResult(uri)

            view.showEmptyMediaView(false)
            view.showMediaGrid(true)
            view.enableActionMenuItems(true)

            ToastManager.forceShowToast(context, "Transcoding failed. Reverting to original video file.")
        }
    }
}

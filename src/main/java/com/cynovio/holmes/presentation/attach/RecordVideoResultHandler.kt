/*
 * Handles a recorded video returned to the task screen. If a transcode is already running for this
 * task number, it only shows a message. On JELLY_BEAN_MR2 and later it transcodes into a new
 * private file. The TranscodeProgressListener receives everything needed to add the attachment
 * once the transcode finishes. On older releases it copies the raw file to a public directory and
 * adds it straight away, with the current location when one is available. Any exception along the
 * way is logged and the result is dropped.
 */
package com.cynovio.holmes.presentation.attach

import android.content.Context
import android.os.Build
import com.cynovio.holmes.commons.logs.Logger
import com.cynovio.holmes.data.source.RemoteConfigDataSource
import com.cynovio.holmes.data.source.SessionValuesDataSource
import com.cynovio.holmes.data.source.TaskVideoTranscodeDataSource
import com.cynovio.holmes.domain.model.LatLongGeolocation
import com.cynovio.holmes.presentation.PermissionProvider
import com.cynovio.holmes.util.FileUtil
import com.cynovio.holmes.util.VideoTranscoder
import org.m4m.Uri
import java.io.File

class RecordVideoResultHandler(view: IntentFileResultHandler.View
                               , presenter: IntentFileResultHandler.Presenter
                               , permissionProvider: PermissionProvider
                               , private val taskVideoTranscodeDataSource: TaskVideoTranscodeDataSource
                               , private val taskNumber: String
                               , private val context: Context
                               , private val documentBrowseResultHandler:DocumentBrowseResultHandler
                               , private val sessionValuesDataSource: SessionValuesDataSource
                               , private val remoteConfigDataSource: RemoteConfigDataSource)
    : IntentFileResultHandler(view, presenter, permissionProvider) {

    /**
     * Refers to the most recently started transcoder; each new result replaces it.
     */
    private var videoTranscoder: VideoTranscoder? = null

    /**
     * A null result is ignored.
     */
    override fun onResult(result: FileAttachment?) {
        result?.let {
            try {
                Logger.i(TAG, "Adding captured image to attachment..")
                // Only one transcode runs per task number; a second video recorded meanwhile is
                // not attached.
                if (taskVideoTranscodeDataSource.isTranscodingAttachment(taskNumber)) {
                    view.showTranscodeInProgressMessage()
                } else {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                        // If running below Jelly Bean MR2 then we won't transcode. The only option is to copy the file.
                        val targetFileUri = Uri(FileUtil.getNewTranscodedVideoPrivateFile(context, it.originalFilename).path)
                        videoTranscoder = VideoTranscoder(context
                                , it.file!!.path
                                , targetFileUri)
                        // This handler does not add the attachment on this path; the listener gets
                        // the original result and the target URI so it can do so.
                        videoTranscoder?.let { videoTranscoder ->
                            videoTranscoder.transcode(TranscodeProgressListener(it
                                    , targetFileUri
                                    , taskNumber
                                    , view
                                    , presenter
                                    , context
                                    , taskVideoTranscodeDataSource
                                    , documentBrowseResultHandler
                                    , context.contentResolver
                                    , sessionValuesDataSource
                                    , remoteConfigDataSource))
                        }
                    } else {
                        // Uses a location only if it is no older than the remote-config maximum
                        // age. If there is none, the attachment is added with a null location.
                        val currentLocation = sessionValuesDataSource.getCurrentLocation(remoteConfigDataSource.locationMaxAgeInMillis)
                        val latLongGeolocation: LatLongGeolocation? = if (currentLocation != null) {
                            LatLongGeolocation(currentLocation.latitude, currentLocation.longitude)
                        } else {
                            null
                        }

                        // The copy happens before addAttachment. A null file or length makes the
                        // !! throw, which the catch below handles.
                        copyFileToPublicDirectory(it.file!!)
                        presenter.addAttachment(android.net.Uri.fromFile(it.file), it.originalFilename, it.file?.length()!!, latLongGeolocation)
                    }
                }
            } catch (e: Exception) {
                // The exception is logged only; the view receives no error callback here.
                Logger.e(TAG, "Error attaching video to task.", e)
            }
        }
    }

    companion object {
        val TAG: String = RecordVideoResultHandler::class.java.simpleName!!
    }
}

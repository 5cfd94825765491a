/*
 * Handles a camera capture result that the base class has already turned into a FileAttachment. It
 * resizes the image, may copy it to the public gallery, and attaches the current location when one
 * is available. It then asks the presenter to add the attachment. Finally it switches between the
 * empty view and the media grid depending on whether the adapter holds any items.
 */
package com.cynovio.holmes.presentation.attach

import android.net.Uri

import com.cynovio.holmes.commons.logs.Logger
import com.cynovio.holmes.data.source.RemoteConfigDataSource
import com.cynovio.holmes.data.source.SessionValuesDataSource
import com.cynovio.holmes.domain.model.LatLongGeolocation
import com.cynovio.holmes.domain.usecase.task.InvalidMimeTypeException
import com.cynovio.holmes.presentation.LocationAwareApplication
import com.cynovio.holmes.presentation.PermissionProvider
import com.cynovio.holmes.util.FileUtil

class ImageCaptureResultHandler(view: IntentFileResultHandler.View,
                                presenter: IntentFileResultHandler.Presenter,
                                permissionProvider: PermissionProvider,
                                val sessionValuesDataSource: SessionValuesDataSource,
                                val remoteConfigDataSource: RemoteConfigDataSource) :
        IntentFileResultHandler(view, presenter, permissionProvider) {

    /**
     * A null result adds nothing and leaves both views unchanged. getResultFile returns null when
     * the scheme is unsupported or copying fails.
     */
    public override fun onResult(result: FileAttachment?) {
        if (result == null) {
            return
        }

        val mediaGridAdapter = view.mediaGridAdapter

        //Prepare image for upload
        val resizedFile = FileUtil.resizeImage(result.file!!,
                LocationAwareApplication.contextApp, true) ?: return
        // If resizing returns null, the method has already returned, so nothing reaches the
        // gallery or the presenter.
        val fileUri = Uri.fromFile(resizedFile)

        copyFileToPublicDirectory(resizedFile)
        Logger.d(TAG, "Adding captured image to attachment..")
        val loc = sessionValuesDataSource
                .getCurrentLocation(remoteConfigDataSource.locationMaxAgeInMillis)
        // A null location leaves latlng null, so the attachment is added without coordinates.
        var latlng: LatLongGeolocation? = null
        if (loc != null)
            latlng = LatLongGeolocation(loc.latitude, loc.longitude)

        try {
            presenter.addAttachment(fileUri, result.originalFilename,
                    resizedFile.length(), latlng)
        } catch (e: InvalidMimeTypeException) {
            // An unsupported MIME type is only logged, and the views below are still refreshed.
            Logger.w(TAG, "Invalid Mimetype: $fileUri")
        }

        Logger.d(TAG, "Adding captured image to attachment..")
        // Both calls use the same isEmpty check, so exactly one of the two views is shown.
        view.showEmptyMediaView(mediaGridAdapter.isEmpty)
        view.showMediaGrid(!mediaGridAdapter.isEmpty)
    }

    companion object {

        private val TAG = ImageCaptureResultHandler::class.java.simpleName
    }
}

/*
 * Launches the system camera app to take a photo or record a video, and keeps the state needed to
 * read the result and tidy up afterwards. The setters only store options. Each start method checks
 * that some activity can handle the intent, then builds a target file, records its file URI and
 * its FileProvider content URI, adds extras, grants URI access to every matching package, and
 * starts the activity. Each start call overwrites the stored URIs, so getCameraResult and
 * revokeUriPermissions act only on the most recent capture.
 */
package com.cynovio.holmes.commons.camera

import android.app.Activity
import android.app.Fragment
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.media.CamcorderProfile
import android.net.Uri
import android.provider.MediaStore
import android.support.v4.content.FileProvider
import android.widget.Toast
import com.cynovio.holmes.commons.ParentAware
import com.cynovio.holmes.commons.R
import com.cynovio.holmes.commons.logs.Logger
import java.io.File
import java.io.IOException

/**
 * Default wrapper for the system camera application.
 *
 */
class DefaultCameraAppWrapper : ParentAware, CameraWrapper {
    companion object {
        /**
         * Both flags are combined so that one grant, and later one revoke, covers read and write
         * access together.
         */
        private val PERMISSION_READ_WRITE = Intent.FLAG_GRANT_WRITE_URI_PERMISSION or
                Intent.FLAG_GRANT_READ_URI_PERMISSION

        val TAG = DefaultCameraAppWrapper::class.java.simpleName!!
    }

    /**
     * File-scheme URI of the latest target file, returned by getCameraResult; it stays null until
     * a start method reaches setSaveFile.
     */
    private var lastFileUri: Uri? = null
    /**
     * When null, getSaveFile falls back to the media type's private directory.
     */
    private var saveDir: File? = null
    private var qualityProfile = CamcorderProfile.QUALITY_HIGH
    /**
     * Zero matches VIDEO_SIZE_UNLIMITED; setSizeLimit puts no extra on the intent for any value
     * that is not above zero.
     */
    private var sizeLimit = 0L
    /**
     * Content URI handed to the camera apps; it is kept so that revokeUriPermissions can withdraw
     * the same grant later.
     */
    private var fileProviderUri: Uri? = null

    /**
     * Each constructor passes its host to ParentAware, the only supertype here that can provide
     * the context, packageManager and startActivityForResult used below.
     */
    constructor(activity: Activity) : super(activity)

    constructor(fragment: Fragment) : super(fragment)

    constructor(fragment: android.support.v4.app.Fragment) : super(fragment)

    /** @inheritDoc */
    override fun saveDir(dir: File): CameraWrapper {
        this.saveDir = dir
        return this
    }

    /** @inheritDoc */
    override fun qualityProfile(qualityProfile: Int): CameraWrapper {
        this.qualityProfile = qualityProfile
        return this
    }

    /** @inheritDoc */
    override fun sizeLimit(sizeLimit: Long): CameraWrapper {
        this.sizeLimit = sizeLimit
        return this
    }

    /** @inheritDoc */
    override fun startImageCapture(context: Context, requestCode: Int, authority: String) {
        val takePictureIntent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)

        /* ensure that there's a camera app to handle the intent */
        if (takePictureIntent.resolveActivity(packageManager) == null) {
            Toast.makeText(context, R.string.toast_no_camera_app, Toast.LENGTH_SHORT)
                    .show()
            return
        }

        // An IOException from building the file is logged and the method returns before any intent
        // is launched.
        val imageFile = try {
            getSaveFile(MediaType.IMAGE)
        } catch (err: IOException) {
            Logger.e(TAG, "error creating file for image capture.", err)
            return
        }

        // setSaveFile must run before grantUriPermissions, because it is what sets
        // fileProviderUri.
        setSaveFile(takePictureIntent, imageFile, authority, MediaType.IMAGE)
        setSizeLimit(takePictureIntent)
        grantUriPermissions(takePictureIntent, fileProviderUri)
        imageFile.createNewFile()
        startActivityForResult(takePictureIntent, requestCode)
    }

    /** @inheritDoc */
    override fun startVideoRecord(context: Context, requestCode: Int, authority: String) {
        val takeVideoIntent = Intent(MediaStore.ACTION_VIDEO_CAPTURE)

        /* ensure that there's a camera app to handle the intent */
        if (takeVideoIntent.resolveActivity(packageManager) == null) {
            Toast.makeText(context, R.string.toast_no_camera_app, Toast.LENGTH_SHORT)
                    .show()
            return
        }

        val outputFile = try {
            getSaveFile(MediaType.VIDEO)
        } catch (err: IOException) {
            Logger.e(TAG, "error creating file for recording video.", err)
            return
        }

        // Video intents get no EXTRA_OUTPUT, so lastFileUri names a generated file that the camera
        // app is not told about.
        setSaveFile(takeVideoIntent, outputFile, authority, MediaType.VIDEO)
        setSizeLimit(takeVideoIntent)
        takeVideoIntent.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, qualityProfile)
        takeVideoIntent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
        grantUriPermissions(takeVideoIntent, this.fileProviderUri)
        // The non-null assertion holds because setSaveFile has just set fileProviderUri.
        VideoPlaybackHelper.grantReadUriPermissions(context, fileProviderUri!!)
        startActivityForResult(takeVideoIntent, requestCode)
    }

    /** @inheritDoc */
    override fun getCameraResult(intent: Intent?) = lastFileUri ?: Uri.EMPTY

    /** Generate the save file from the provided, or otherwise the default private directory. */
    @Throws(IOException::class)
    private fun getSaveFile(mediaType: MediaType): File {
        // A configured saveDir is used as it is; only the private fallback directory is created by
        // MediaType.
        val directory = saveDir ?: mediaType.getPrivateDirectory(context)
        return File(directory, mediaType.generateFileName())
    }

    /** Set the size limit if non-zero, otherwise leave it unspecified. */
    private fun setSizeLimit(intent: Intent) {
        if (sizeLimit > 0) {
            intent.putExtra(MediaStore.EXTRA_SIZE_LIMIT, sizeLimit)
        }
    }

    private fun setSaveFile(intent: Intent, saveFile: File, authority: String, mediaType: MediaType) {
        lastFileUri = Uri.fromFile(saveFile)
        // FileProvider maps the file to a content URI under the given authority. It throws
        // IllegalArgumentException for a file outside the provider's configured paths.
        val fileProviderUri = FileProvider.getUriForFile(context, authority, saveFile)
        this.fileProviderUri = fileProviderUri

        /* Add the output extra to the intent only for images */
        if (mediaType == MediaType.IMAGE) {
            intent.putExtra(MediaStore.EXTRA_OUTPUT, fileProviderUri)
        }
    }

    private fun grantUriPermissions(intent: Intent, saveFileUri: Uri?) {
        /* grant the URI permissions to every app that can handle the intent */
        val resInfoList = packageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY)
        val packageNames = resInfoList.map { it.activityInfo.packageName }
        for (name in packageNames) {
            context.grantUriPermission(name, saveFileUri, PERMISSION_READ_WRITE)
        }
    }

    /** @inheritDoc */
    override fun revokeUriPermissions() {
        // Only the URI from the latest start call is revoked, for all packages at once.
        context.revokeUriPermission(fileProviderUri, PERMISSION_READ_WRITE)
    }
}

/*
 * Launches camera capture or video recording through the CWAC cam2 activities, writing the media
 * to a file created in advance. The builder-style setters store options that the start methods
 * read later. Each start method creates the target file and records its URI before launching.
 * getCameraResult then returns that recorded URI rather than reading the result intent.
 */
package com.cynovio.holmes.util

import android.app.Activity
import android.app.Fragment
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.support.v4.content.FileProvider

import com.commonsware.cwac.cam2.AbstractCameraActivity
import com.commonsware.cwac.cam2.CameraActivity
import com.commonsware.cwac.cam2.ChronoType
import com.commonsware.cwac.cam2.FlashMode
import com.commonsware.cwac.cam2.OrientationLockMode
import com.commonsware.cwac.cam2.VideoRecorderActivity
import com.cynovio.holmes.R
import com.cynovio.holmes.commons.ParentAware
import com.cynovio.holmes.commons.camera.CameraWrapper
import com.cynovio.holmes.commons.camera.MediaType
import com.cynovio.holmes.commons.logs.Logger

import java.io.File
import java.io.IOException

/**
 * [CameraWrapper] implementation using CWAC cam2 library
 */
class CwacCameraWrapper : ParentAware, CameraWrapper {
    val TAG = CwacCameraWrapper::class.java.simpleName
    /**
     * Set by setSaveFile on every launch and returned by getCameraResult, so calling that method
     * before any launch throws a NullPointerException.
     */
    private var lastFileUri: Uri? = null
    private var fileProviderUri: Uri? = null
    /** Directory where to save the media after its capture */
    private var saveDir: File? = null
    /**
     * Zero means no limit, because setSizeLimit skips any value below 1.
     */
    private var sizeLimit: Long = 0

    constructor(activity: Activity) : super(activity)

    constructor(fragment: Fragment) : super(fragment)

    constructor(fragment: android.support.v4.app.Fragment) : super(fragment)

    override fun saveDir(dir: File): CameraWrapper {
        saveDir = dir
        return this
    }

    override fun qualityProfile(qualityProfile: Int): CameraWrapper {
        return this
    }

    /**
     * <p>Used for video recording. Values above Int.MAX_VALUE are capped to it.</p>
     * <p>If set to a value '< 1', no size limit is applied.</p>
     *
     * <p>Defaults to 0 (no limit).
     */
    override fun sizeLimit(sizeLimit: Long): CameraWrapper {
        this.sizeLimit = sizeLimit
        return this
    }

    /**
     * If the target file cannot be created, the error is logged and no activity is launched, so
     * the caller's request code never gets a result.
     */
    override fun startImageCapture(context: Context, requestCode: Int, authority: String) {
        val saveFile: File
        try {
            saveFile = getSaveFile(MediaType.IMAGE)
        } catch (e: IOException) {
            Logger.e(TAG, "error creating file for image capture.", e)
            return
        }

        val intentBuilder = CameraActivity.IntentBuilder(context)
        // Called before build so the output URI is set on the intent.
        setSaveFile(intentBuilder, saveFile)
        val intent = intentBuilder
                .flashModes(FlashMode.OFF, FlashMode.AUTO, FlashMode.ALWAYS)
                .allowSwitchFlashMode()
                .orientationLockMode(OrientationLockMode.PORTRAIT)
                .build()

        startActivityForResult(intent, requestCode)
    }

    override fun startVideoRecord(context: Context, requestCode: Int, authority: String) {
        val saveFile: File
        try {
            saveFile = getSaveFile(MediaType.VIDEO)
        } catch (e: IOException) {
            Logger.e(TAG, "error creating file for image capture.", e)
            return
        }

        val intentBuilder = VideoRecorderActivity.IntentBuilder(context)
        // Applied before build so the builder carries the limit when the intent is produced.
        setSizeLimit(intentBuilder)
        setSaveFile(intentBuilder, saveFile)
        val intent = intentBuilder
                .chronoType(ChronoType.COUNT_DOWN)
                .flashModes(FlashMode.OFF, FlashMode.AUTO, FlashMode.ALWAYS)
                .allowSwitchFlashMode()
                .quality(AbstractCameraActivity.Quality.LOW)
                .orientationLockMode(OrientationLockMode.PORTRAIT)
                .build()

        startActivityForResult(intent, requestCode)
    }

    /**
     * The library takes an Int, so a limit of 5,000,000,000 becomes Int.MAX_VALUE, 1,000 is passed
     * as is, and 0 or a negative value leaves the builder untouched.
     */
    private fun setSizeLimit(intentBuilder: VideoRecorderActivity.IntentBuilder) {
        when {
            sizeLimit < 1 -> return
            sizeLimit >= Int.MAX_VALUE -> intentBuilder.sizeLimit(Int.MAX_VALUE)
            else -> intentBuilder.sizeLimit(sizeLimit.toInt())
        }
    }

    override fun getCameraResult(intent: Intent?): Uri {
        return lastFileUri!!
    }

    override fun revokeUriPermissions() {
    }

    /**
     * @param mediaType type to get the file for
     * @return the file to save the media to
     */
    @Throws(IOException::class)
    private fun getSaveFile(mediaType: MediaType): File {
        // An explicit directory from saveDir wins; otherwise the media type supplies a private
        // directory for the parent's context.
        val dir = saveDir ?: mediaType.getPrivateDirectory(context)
        val saveFile = File(dir, mediaType.generateFileName())
        // Throws IOException if the directory is missing or unwritable; if the file already
        // exists, the call returns false and the existing file is reused.
        saveFile.createNewFile()
        return saveFile
    }

    private fun setSaveFile(builder: AbstractCameraActivity.IntentBuilder<*>, saveFile: File) {
        // The activity is given a plain file URI, and the same URI is what getCameraResult hands
        // back.
        lastFileUri = Uri.fromFile(saveFile)
        // FileProvider throws IllegalArgumentException if the file lies outside the paths
        // configured for that authority, so saveDir must point into one of them.
        fileProviderUri = FileProvider.getUriForFile(context,
                context.getString(R.string.file_provider_authority), saveFile)

        builder.to(lastFileUri!!)
    }
}

package com.cynovio.holmes.commons.camera

import android.content.Context
import android.content.Intent
import android.net.Uri
import java.io.File
import kotlin.annotation.AnnotationRetention
import kotlin.annotation.Retention

/**
 * Wrapper class for interacting with installed camera apps.
 *
 */
interface CameraWrapper {
    /**
     * BINARY retention keeps the annotation in compiled class files but hides it from reflection
     * at run time.
     */
    @Retention(AnnotationRetention.BINARY)
    annotation class QualityProfile

    companion object {

        /**
         * Zero means no limit. DefaultCameraAppWrapper adds MediaStore.EXTRA_SIZE_LIMIT only when
         * the limit is above zero, so negative values also end up unlimited.
         */
        const val VIDEO_SIZE_UNLIMITED = 0L
    }

    /**
     * Directory to save all the files to (images and videos).
     * @param dir the directory file, not the name of the directory!
     * @return this instance for chaining calls.
     */
    fun saveDir(dir: File): CameraWrapper

    /**
     * The recording quality profile to use.
     * @param qualityProfile any of the [CamcorderProfile] quality profiles.
     * @return this instance for chaining calls.
     */
    fun qualityProfile(qualityProfile: Int): CameraWrapper

    /**
     * Set the maximum video size.
     * @param sizeLimit in bytes or [VIDEO_SIZE_UNLIMITED] for unlimited.
     * @return this instance for chaining calls.
     */
    fun sizeLimit(sizeLimit: Long): CameraWrapper

    /**
     * Start the default OS camera app to capture a photo.
     * @param requestCode the request code to use in [Activity.startActivityForResult].
     * @param authority the file provider authority defined in the manifest for the host application.
     */
    fun startImageCapture(context: Context, requestCode: Int, authority: String)

    /**
     * Start video recording with the default OS camera app.
     * @param requestCode the request code to use in [Activity.startActivityForResult].
     * @param authority the file provider authority defined in the manifest for the host application.
     */
    fun startVideoRecord(context: Context, requestCode: Int, authority: String)

    /**
     * Get the result of the camera activity.
     * @param intent the result intent from the camera app.
     */
    fun getCameraResult(intent: Intent? = null): Uri

    /**
     * Revoke URI permissions after the camera app has done its job.
     */
    fun revokeUriPermissions()
}

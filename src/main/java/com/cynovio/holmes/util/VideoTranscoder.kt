/*
 * Re-encodes a media file into H.264 video with AAC audio through the m4m MediaComposer. transcode
 * builds the composer, then setTranscodeParameters registers the source and target files and reads
 * the source rotation and frame size. It then configures the video encoder and the audio encoder,
 * in that order. The mediaFileInfo it fills is shared state that configureAudioEncoder reads, so
 * the audio step must run after it is set. Failures are logged rather than thrown.
 */
package com.cynovio.holmes.util

import android.content.Context
import android.media.MediaCodecInfo
import com.cynovio.holmes.commons.logs.Logger
import com.cynovio.holmes.commons.util.collection.CollectionUtil
import java.io.IOException
import org.m4m.AudioFormat
import org.m4m.IProgressListener
import org.m4m.MediaComposer
import org.m4m.MediaFile
import org.m4m.MediaFileInfo
import org.m4m.Uri
import org.m4m.android.AndroidMediaObjectFactory
import org.m4m.android.AudioFormatAndroid
import org.m4m.android.VideoFormatAndroid

class VideoTranscoder(private val context: Context, mediaPath: String, private var transcodedFileUri: Uri) {

    private val originalFileUri = Uri(mediaPath)
    private val videoMimeType = "video/avc"

    private val videoBitRateInKBytes = 3000
    private val videoFrameRate = 30
    private val videoIFrameInterval = 1

    private val audioMimeType = "audio/mp4a-latm"

    /**
     * 96 * 1024 = 98,304, which is assigned to the target audio format's bitrate field.
     */
    private val audioBitRate = 96 * 1024
    private var mediaComposer: MediaComposer? = null
    private var mediaFileInfo: MediaFileInfo? = null
    private var factory: AndroidMediaObjectFactory? = null
    private var audioFormat: AudioFormat? = null

    /**
     * Any exception during setup or start is logged, and a stop is attempted instead of the
     * exception reaching the caller.
     */
    fun transcode(iProgressListener: IProgressListener) {
        try {
            factory = AndroidMediaObjectFactory(context)
            mediaComposer = MediaComposer(factory!!, iProgressListener)
            setTranscodeParameters(mediaComposer!!)
            mediaComposer!!.start()

        } catch (e: Exception) {
            Logger.e(TAG, "Error transcoding video file.", e)
            stopTranscoding()
        }
    }

    /**
     * If this runs before transcode has created the composer, the !! throws and the catch logs it
     * instead of letting it propagate.
     */
    fun stopTranscoding() {
        try {
            mediaComposer!!.stop()
        } catch (e: Exception) {
            Logger.e(TAG, "Error stopping video transcoding.")
        }
    }

    @Throws(IOException::class)
    protected fun setTranscodeParameters(mediaComposer: MediaComposer) {
        mediaFileInfo = MediaFileInfo(AndroidMediaObjectFactory(context))
        mediaFileInfo!!.uri = originalFileUri
        mediaComposer.addSourceFile(originalFileUri)
        val angle = mediaFileInfo!!.rotation
        mediaComposer.setTargetFile(transcodedFileUri.string, angle)
        // Frame size comes from the first video track of the first source file; a null first file
        // makes the !! throw, which transcode catches.
        val width = CollectionUtil.getFirst<MediaFile>(mediaComposer.sourceFiles)!!.getVideoFormat(0).videoFrameSize.width()
        val height = CollectionUtil.getFirst<MediaFile>(mediaComposer.sourceFiles)!!.getVideoFormat(0).videoFrameSize.height()

        configureVideoEncoder(mediaComposer, width, height)
        // This call must come after mediaFileInfo is assigned above, because configureAudioEncoder
        // reads it.
        configureAudioEncoder(mediaComposer)
    }

    protected fun configureVideoEncoder(mediaComposer: MediaComposer, width: Int, height: Int) {
        val format = VideoFormatAndroid(videoMimeType, width, height)

        format.videoBitRateInKBytes = videoBitRateInKBytes
        format.videoFrameRate = videoFrameRate
        format.videoIFrameInterval = videoIFrameInterval

        format.setInteger("width", width)
        format.setInteger("height", height)

        format.setVideoFrameSize(width, height)

        mediaComposer.setTargetVideoFormat(format)
    }

    protected fun configureAudioEncoder(mediaComposer: MediaComposer) {
        // Sample rate and channel count are kept from the source, while codec, bitrate and the
        // AAC-LC profile are fixed; a null source audio format fails this non-null cast and
        // throws.
        audioFormat = mediaFileInfo!!.audioFormat as AudioFormat
        val targetAudioFormat = AudioFormatAndroid(audioMimeType, audioFormat!!.audioSampleRateInHz, audioFormat!!.audioChannelCount)

        targetAudioFormat.audioBitrateInBytes = audioBitRate

        targetAudioFormat.audioProfile = MediaCodecInfo.CodecProfileLevel.AACObjectLC

        mediaComposer.setTargetAudioFormat(targetAudioFormat)
    }

    companion object {

        private const val TAG = "VideoTranscoder"
    }
}

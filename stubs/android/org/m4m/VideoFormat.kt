// Stand-in for m4m's org.m4m.VideoFormat, used by VideoTranscoder: a video track's format.
package org.m4m

import org.m4m.domain.MediaFormat
import org.m4m.domain.Resolution

abstract class VideoFormat(mimeType: String, width: Int, height: Int) : MediaFormat(mimeType) {

    init {
        setVideoFrameSize(width, height)
    }

    val videoFrameSize: Resolution
        get() = Resolution(getInteger(KEY_WIDTH), getInteger(KEY_HEIGHT))

    fun setVideoFrameSize(width: Int, height: Int) {
        setInteger(KEY_WIDTH, width)
        setInteger(KEY_HEIGHT, height)
    }

    var videoBitRateInKBytes: Int
        get() = getInteger(KEY_BIT_RATE) / 1024
        set(value) = setInteger(KEY_BIT_RATE, value * 1024)

    var videoFrameRate: Int
        get() = getInteger(KEY_FRAME_RATE)
        set(value) = setInteger(KEY_FRAME_RATE, value)

    var videoIFrameInterval: Int
        get() = getInteger(KEY_I_FRAME_INTERVAL)
        set(value) = setInteger(KEY_I_FRAME_INTERVAL, value)

    private companion object {
        const val KEY_WIDTH = "width"
        const val KEY_HEIGHT = "height"
        const val KEY_BIT_RATE = "bitrate"
        const val KEY_FRAME_RATE = "frame-rate"
        const val KEY_I_FRAME_INTERVAL = "i-frame-interval"
    }
}

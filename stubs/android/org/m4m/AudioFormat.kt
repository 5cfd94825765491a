// Stand-in for m4m's org.m4m.AudioFormat, used by VideoTranscoder: an audio track's format.
package org.m4m

import org.m4m.domain.MediaFormat

abstract class AudioFormat(mimeType: String, sampleRateInHz: Int, channelCount: Int) : MediaFormat(mimeType) {

    init {
        setInteger(KEY_SAMPLE_RATE, sampleRateInHz)
        setInteger(KEY_CHANNEL_COUNT, channelCount)
    }

    val audioSampleRateInHz: Int
        get() = getInteger(KEY_SAMPLE_RATE)

    val audioChannelCount: Int
        get() = getInteger(KEY_CHANNEL_COUNT)

    var audioBitrateInBytes: Int
        get() = getInteger(KEY_BIT_RATE)
        set(value) = setInteger(KEY_BIT_RATE, value)

    var audioProfile: Int
        get() = getInteger(KEY_AAC_PROFILE)
        set(value) = setInteger(KEY_AAC_PROFILE, value)

    private companion object {
        const val KEY_SAMPLE_RATE = "sample-rate"
        const val KEY_CHANNEL_COUNT = "channel-count"
        const val KEY_BIT_RATE = "bitrate"
        const val KEY_AAC_PROFILE = "aac-profile"
    }
}

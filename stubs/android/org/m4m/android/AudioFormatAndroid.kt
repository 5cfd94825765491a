// Stand-in for m4m's org.m4m.android.AudioFormatAndroid, made by VideoTranscoder and by the
// MediaFile stand-in for a source's audio track.
package org.m4m.android

import org.m4m.AudioFormat

class AudioFormatAndroid(mimeType: String, sampleRateInHz: Int, channelCount: Int)
    : AudioFormat(mimeType, sampleRateInHz, channelCount)

// Stand-in for m4m's org.m4m.domain.MediaFormat, base of the audio and video formats used by
// VideoTranscoder: a mime type and integer settings under the platform MediaFormat key names.
package org.m4m.domain

abstract class MediaFormat(val mimeType: String) {
    private val values = HashMap<String, Int>()

    fun setInteger(key: String, value: Int) {
        values[key] = value
    }

    fun getInteger(key: String): Int = values[key] ?: 0
}

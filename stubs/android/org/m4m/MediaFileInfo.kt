// Stand-in for m4m's org.m4m.MediaFileInfo, used by VideoTranscoder: the rotation and audio format
// of the file set as uri, read as the MediaFile stand-in reads them.
package org.m4m

import org.m4m.domain.IAndroidMediaObjectFactory
import org.m4m.domain.MediaFormat

class MediaFileInfo(private val factory: IAndroidMediaObjectFactory?) {

    private var file: MediaFile? = null

    var uri: Uri? = null
        @Throws(java.io.IOException::class)
        set(value) {
            file = value?.let { MediaFile(factory, it) }
            field = value
        }

    val rotation: Int
        get() = file?.rotation ?: 0

    val audioFormat: MediaFormat?
        get() = file?.getAudioFormat(0)
}

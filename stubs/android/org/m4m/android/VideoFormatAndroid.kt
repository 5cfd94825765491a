// Stand-in for m4m's org.m4m.android.VideoFormatAndroid, made by VideoTranscoder and by the
// MediaFile stand-in for a source's video track.
package org.m4m.android

import org.m4m.VideoFormat

class VideoFormatAndroid(mimeType: String, width: Int, height: Int) : VideoFormat(mimeType, width, height)

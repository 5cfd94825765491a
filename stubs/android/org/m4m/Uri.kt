// Stand-in for m4m's org.m4m.Uri (Intel Media for Mobile, not served), used by VideoTranscoder,
// TranscodeProgressListener and RecordVideoResultHandler: a media location, a file path or a
// content:/file: URI string.
package org.m4m

class Uri(val string: String) {
    override fun toString(): String = string
}

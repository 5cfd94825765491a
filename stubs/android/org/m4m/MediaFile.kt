// Stand-in for m4m's org.m4m.MediaFile, read by VideoTranscoder through MediaComposer.sourceFiles:
// a source file with its tracks. The tracks are read from the MP4 (ISO BMFF) boxes: per track the
// handler (vide/soun), the sample entry (codec, coded size, channels, sample rate) and the rotation
// of the track header's matrix. A file whose tracks cannot be read this way is taken as one video
// and one audio track of unknown (0) size, rate and channels: the transcoder stand-in copies the
// file and does not depend on them.
package org.m4m

import android.os.ParcelFileDescriptor
import org.m4m.android.AudioFormatAndroid
import org.m4m.android.VideoFormatAndroid
import org.m4m.domain.IAndroidMediaObjectFactory
import java.io.FileInputStream
import java.io.IOException
import java.nio.ByteBuffer
import java.nio.channels.FileChannel

class MediaFile @Throws(IOException::class) internal constructor(factory: IAndroidMediaObjectFactory?, val uri: Uri) {

    /**
     * Tracks come only from the MP4-family box layout parsed below, whereas the library reads them
     * through Android's MediaExtractor, which also handles other containers such as WebM or
     * MPEG-TS.
     */
    private val tracks: List<Track> = openSource(factory, uri).use { readTracks(it.channel) }

    private val videoTracks = tracks.filter { it.handler == "vide" }.ifEmpty { listOf(Track("vide", "", 0, 0, 0, 0, 0)) }

    private val audioTracks = tracks.filter { it.handler == "soun" }.ifEmpty { listOf(Track("soun", "", 0, 0, 0, 0, 0)) }

    /** Clockwise rotation of the first video track, in degrees. */
    val rotation: Int
        get() = videoTracks[0].rotation

    fun getVideoFormat(index: Int): VideoFormat =
            videoTracks[index].let { VideoFormatAndroid(it.mimeType, it.width, it.height) }

    fun getAudioFormat(index: Int): AudioFormat =
            audioTracks[index].let { AudioFormatAndroid(it.mimeType, it.sampleRate, it.channelCount) }

    private class Track(val handler: String, val mimeType: String, val width: Int, val height: Int,
                        val channelCount: Int, val sampleRate: Int, val rotation: Int)

    private class TrackBuilder {
        var handler = ""
        var codec = ""
        var width = 0
        var height = 0
        var channelCount = 0
        var sampleRate = 0
        var rotation = 0
    }

    internal companion object {
        /**
         * A codec code missing from this map gives an empty MIME type here, whereas MediaExtractor
         * puts a MIME type in the format of every track it extracts.
         */
        private val MIME_TYPES = mapOf("avc1" to "video/avc", "avc3" to "video/avc", "hvc1" to "video/hevc",
                "hev1" to "video/hevc", "mp4v" to "video/mp4v-es", "s263" to "video/3gpp", "mp4a" to "audio/mp4a-latm",
                "samr" to "audio/3gpp", "sawb" to "audio/amr-wb")
        private val CONTAINERS = setOf("moov", "trak", "mdia", "minf", "stbl")

        /** Opens a file path, or a content: or file: URI through the factory's context. */
        @Throws(IOException::class)
        fun openSource(factory: IAndroidMediaObjectFactory?, uri: Uri): FileInputStream {
            val string = uri.string
            if (!string.startsWith("content:") && !string.startsWith("file:")) return FileInputStream(string)
            val context = factory?.context ?: throw IOException("No context to open $string")
            val descriptor = context.contentResolver.openFileDescriptor(android.net.Uri.parse(string), "r")
                    ?: throw IOException("Cannot open $string")
            return ParcelFileDescriptor.AutoCloseInputStream(descriptor)
        }

        private fun readTracks(channel: FileChannel): List<Track> {
            val tracks = ArrayList<TrackBuilder>()
            try {
                readBoxes(channel, 0, channel.size(), tracks)
            } catch (e: Exception) {
                // Not an MP4 file, or a truncated one: the tracks read so far are kept.
            }
            return tracks.map {
                Track(it.handler, MIME_TYPES[it.codec] ?: "", it.width, it.height, it.channelCount, it.sampleRate, it.rotation)
            }
        }

        private fun readBoxes(channel: FileChannel, start: Long, end: Long, tracks: MutableList<TrackBuilder>) {
            var position = start
            while (position + 8 <= end) {
                val header = read(channel, position, 16)
                var size = header.getInt(0).toLong() and 0xffffffffL
                val type = String(ByteArray(4) { header.get(4 + it) }, Charsets.ISO_8859_1)
                var headerSize = 8L
                if (size == 1L) {
                    size = header.getLong(8)
                    headerSize = 16L
                } else if (size == 0L) {
                    size = end - position
                }
                if (size < headerSize || position + size > end) throw IOException("Bad box $type")
                val body = position + headerSize
                val bodySize = size - headerSize
                if (type == "trak") tracks.add(TrackBuilder())
                val track = tracks.lastOrNull()
                when {
                    type in CONTAINERS -> readBoxes(channel, body, position + size, tracks)
                    track == null -> Unit
                    type == "tkhd" -> readTrackHeader(read(channel, body, minOf(bodySize, 96L).toInt()), track)
                    type == "hdlr" && bodySize >= 12 -> track.handler = fourCc(read(channel, body, 12), 8)
                    type == "stsd" && bodySize >= 16 -> readSampleEntry(channel, body + 8, position + size, track)
                }
                position += size
            }
        }

        private fun readTrackHeader(box: ByteBuffer, track: TrackBuilder) {
            val matrix = if (box.get(0).toInt() == 1) 52 else 40
            if (box.limit() < matrix + 8) return
            val a = box.getInt(matrix)
            val b = box.getInt(matrix + 4)
            track.rotation = ((Math.round(Math.toDegrees(Math.atan2(b.toDouble(), a.toDouble()))).toInt() % 360) + 360) % 360
        }

        private fun readSampleEntry(channel: FileChannel, entry: Long, end: Long, track: TrackBuilder) {
            val box = read(channel, entry, minOf(end - entry, 36L).toInt())
            if (box.limit() < 36) return
            track.codec = fourCc(box, 4)
            if (track.handler == "vide") {
                track.width = box.getShort(32).toInt() and 0xffff
                track.height = box.getShort(34).toInt() and 0xffff
            } else if (track.handler == "soun") {
                track.channelCount = box.getShort(24).toInt() and 0xffff
                track.sampleRate = (box.getInt(32) ushr 16)
            }
        }

        private fun fourCc(buffer: ByteBuffer, offset: Int) =
                String(ByteArray(4) { buffer.get(offset + it) }, Charsets.ISO_8859_1)

        private fun read(channel: FileChannel, position: Long, length: Int): ByteBuffer {
            val buffer = ByteBuffer.allocate(maxOf(length, 0))
            var at = position
            while (buffer.hasRemaining()) {
                val count = channel.read(buffer, at)
                if (count < 0) break
                at += count
            }
            buffer.flip()
            return buffer
        }
    }
}

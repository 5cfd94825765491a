// Stand-in for m4m's org.m4m.MediaComposer, used by VideoTranscoder. There is no codec to
// re-encode with: start() copies the one source file to the target file on a worker thread,
// reporting onMediaStart, onMediaProgress (0..1, per whole percent) and onMediaDone, or onError if
// the copy fails; stop() ends a running copy, deletes the partial target and reports onMediaStop.
// The target formats and orientation are kept and not applied: the copy keeps the source's own.
package org.m4m

import org.m4m.domain.IAndroidMediaObjectFactory
import java.io.File
import java.io.FileOutputStream
import java.io.IOException

class MediaComposer(private val factory: IAndroidMediaObjectFactory?, private val progressListener: IProgressListener) {

    val sourceFiles: MutableList<MediaFile> = ArrayList()
    private var targetFile: String? = null
    private var targetOrientation = 0
    private var targetVideoFormat: VideoFormat? = null
    private var targetAudioFormat: AudioFormat? = null

    @Volatile
    private var worker: Thread? = null
    @Volatile
    private var stopped = false

    @Throws(IOException::class)
    fun addSourceFile(uri: Uri) {
        sourceFiles.add(MediaFile(factory, uri))
    }

    @Throws(IOException::class)
    fun setTargetFile(path: String, orientation: Int) {
        targetFile = path
        targetOrientation = orientation
    }

    fun setTargetVideoFormat(format: VideoFormat) {
        targetVideoFormat = format
    }

    fun setTargetAudioFormat(format: AudioFormat) {
        targetAudioFormat = format
    }

    fun start() {
        val target = targetFile ?: throw IllegalStateException("Target file not set")
        check(sourceFiles.size == 1) { "This stand-in copies exactly one source file, not ${sourceFiles.size}" }
        val source = sourceFiles[0]
        stopped = false
        worker = Thread({ copy(source, target) }, "MediaComposer").also { it.start() }
    }

    fun stop() {
        if (worker != null) stopped = true
    }

    private fun copy(source: MediaFile, target: String) {
        try {
            progressListener.onMediaStart()
            var lastPercent = -1
            MediaFile.openSource(factory, source.uri).use { input ->
                val total = input.channel.size()
                FileOutputStream(target).use { output ->
                    val buffer = ByteArray(64 * 1024)
                    var copied = 0L
                    while (true) {
                        if (stopped) {
                            output.close()
                            File(target).delete()
                            progressListener.onMediaStop()
                            return
                        }
                        val count = input.read(buffer)
                        if (count < 0) break
                        output.write(buffer, 0, count)
                        copied += count
                        val percent = if (total > 0) (copied * 100 / total).toInt() else 100
                        if (percent != lastPercent) {
                            lastPercent = percent
                            progressListener.onMediaProgress(percent / 100f)
                        }
                    }
                }
            }
            if (lastPercent != 100) progressListener.onMediaProgress(1f)
            progressListener.onMediaDone()
        } catch (e: Exception) {
            progressListener.onError(e)
        } finally {
            worker = null
        }
    }
}

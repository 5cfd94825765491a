// Stand-in for m4m's org.m4m.IProgressListener, implemented by TranscodeProgressListener. The
// MediaComposer stand-in calls it from its worker thread.
package org.m4m

interface IProgressListener {
    fun onMediaStart()

    fun onMediaProgress(progress: Float)

    fun onMediaDone()

    fun onMediaPause()

    fun onMediaStop()

    fun onError(exception: Exception)
}

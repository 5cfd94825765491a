// Stand-in for m4m's org.m4m.domain.Resolution, read by VideoTranscoder: a video frame size.
package org.m4m.domain

class Resolution(private val width: Int, private val height: Int) {
    fun width(): Int = width

    fun height(): Int = height
}

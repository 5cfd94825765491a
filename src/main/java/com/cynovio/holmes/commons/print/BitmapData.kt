/*
 * Converts a bitmap into a row-major BitSet with one bit per pixel, set for every pixel whose
 * weighted luminance is not pure white.
 */
package com.cynovio.holmes.commons.print

import android.graphics.Bitmap
import android.graphics.Color
import java.util.BitSet

class BitmapData(bitmap: Bitmap) {
    val height: Int
    val width: Int
    val dots : BitSet
    init {
        height = bitmap.height
        width = bitmap.width
        dots = BitSet(height * width)

        var i = 0
        (0 until height).forEach { y ->
            (0 until width).forEach { x ->
                val pixel = bitmap.getPixel(x, y)
                val luminance = (Color.red(pixel) * 0.3 + Color.green(pixel) * 0.59
                        + Color.blue(pixel) * 0.11).toInt()
                // Index i runs row by row, so pixel (x, y) lands at y * width + x; only a
                // truncated luminance of exactly 255 leaves the bit clear.
                dots.set(i++, luminance != WHITE_LUMINANCE)
            }
        }
    }

    companion object {
        private const val WHITE_LUMINANCE = 0xFF
    }
}

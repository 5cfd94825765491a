/*
 * Streams printer control bytes and text to an output stream. Construction sends a reset and
 * 24-dot line spacing, and each later call writes one command or text and returns the same writer
 * so calls can be chained. printImage turns the bitmap into dots through BitmapData and sends them
 * in 24-row bands. Nothing is buffered or flushed here.
 */
package com.cynovio.holmes.commons.print

import android.graphics.Bitmap
import java.io.OutputStream
import java.nio.ByteBuffer
import kotlin.experimental.or

class PrintWriter(private val os: OutputStream) {

    init {
        // Written once, before any other output, so every later command starts from the reset
        // state.
        os.write(INIT)
        // The 24-dot spacing matches the 24-row image bands, so consecutive bands follow each
        // other without gaps.
        os.write(LINE_SPACING_24)
    }

    fun printImage(bitmap: Bitmap) : PrintWriter {
        val data = BitmapData(bitmap)
        // Each pass prints one 24-row band: a 50-row bitmap gives lineIndex 0, 24 and 48, and rows
        // past 49 read as blank.
        for (lineIndex in 0 until data.height step 24) {
            // Only the first three bytes of BIT_IMAGE_MODE (ESC, '*', 33) are sent. The width
            // follows as two bytes, low byte first, so a width of 384 becomes 0x80, 0x01.
            os.write(BIT_IMAGE_MODE, 0, 3)
            os.write(data.width and 0xFF)
            os.write((data.width shr 8) and 0xFF)
            // Each column gets three vertical bytes covering the band's 24 rows, with the top row
            // in the most significant bit.
            for(pixelOffset in 0 until data.width) {
                (0..2).forEach { lineOffset ->
                    var imageByte: Byte = 0
                    (0..7).forEach { pixelLevel ->
                        val bitIndex = (lineIndex / 8 + lineOffset) * 8 + pixelLevel
                        var v = 0
                        // bitIndex is the absolute row. For lineIndex 24, lineOffset 1 and
                        // pixelLevel 2 it is (3 + 1) * 8 + 2 = 34.
                        val dotIndex = bitIndex * data.width + pixelOffset
                        // BitSet.length() is one past the highest set bit, so any index beyond it
                        // stays 0. This includes rows below the bitmap.
                        if(dotIndex < data.dots.length()) {
                            v = if (data.dots[dotIndex]) 1 else 0
                        }
                        // The infix shl binds looser than minus, so the shift is 7 - pixelLevel
                        // and pixelLevel 0 fills bit 7.
                        imageByte = (imageByte or (v shl 7 - pixelLevel).toByte()).toByte()
                    }
                    os.write(imageByte.toInt())
                }
            }
            // Ends the band so the paper advances by the configured spacing before the next band.
            os.write(FEED_LINE)
        }
        return this
    }

    fun printBarCode(barcodeToPrint: String) : PrintWriter {
        os.write(PRINT_BAR_CODE_128)
        val len = barcodeToPrint.length
        // Only the low byte of the length is sent, so a length of 300 is written as 44.
        os.write(intToByteArray(len).toInt())
        for (i in barcodeToPrint.indices) {
            // Each character is written as its own byte array in the platform default charset.
            os.write("${barcodeToPrint[i]}".toByteArray())
        }
        return this
    }

    fun print(textToPrint: String) : PrintWriter {
        os.write(textToPrint.toByteArray())
        return this
    }

    fun addSeparator() : PrintWriter {
        return print(SEPARATOR)
    }

    fun newLine() : PrintWriter {
        return print("\n")
    }

    fun lineFeed() : PrintWriter {
        os.write(FEED_LINE)
        return this
    }

    fun alignLeft() : PrintWriter {
        os.write(ALIGNMENT_LEFT)
        return this
    }

    fun alignRight() : PrintWriter {
        os.write(ALIGNMENT_RIGHT)
        return this
    }

    fun alignCenter() : PrintWriter {
        os.write(ALIGNMENT_CENTER)
        return this
    }

    fun boldFontOff() : PrintWriter {
        os.write(FONT_BOLD_OFF)
        return this
    }

    fun boldFontOn() : PrintWriter {
        os.write(FONT_BOLD_ON)
        return this
    }

    fun selectSmallFont() : PrintWriter {
        os.write(FONT_SMALL)
        return this
    }

    fun selectLargeFont() : PrintWriter {
        os.write(FONT_LARGE)
        return this
    }

    fun selectNormalSpacing() : PrintWriter {
        os.write(LINE_SPACING_24)
        return this
    }

    fun selectLargeSpacing() : PrintWriter {
        os.write(LINE_SPACING_30)
        return this
    }

    companion object {
        private const val ESC: Byte = 0x1B
        /**
         * Thirty-two dashes, written as plain text with no trailing newline.
         */
        private const val SEPARATOR = "--------------------------------"
        private val INIT = byteArrayOf(ESC, '@'.toByte())
        private val FEED_LINE = byteArrayOf('\n'.toByte(), '\r'.toByte())
        private val PRINT_SPEED_HIGH = byteArrayOf(29, 'E'.toByte(), 1)
        private val FONT_SMALL = byteArrayOf(ESC, 0x4D, 0)
        private val FONT_LARGE = byteArrayOf(ESC, 0x4D, 1)
        private val PRINT_BAR_CODE_128: ByteArray = byteArrayOf(29, 'k'.toByte(), 'I'.toByte())
        private val BIT_IMAGE_MODE = byteArrayOf(ESC, '*'.toByte(), 33, 0x80.toByte(), 0)
        private val LINE_SPACING_24 = byteArrayOf(ESC, '3'.toByte(), 24)
        private val LINE_SPACING_30 = byteArrayOf(ESC, '3'.toByte(), 30)
        private val ALIGNMENT_LEFT = byteArrayOf(ESC, 'a'.toByte(), 0)
        private val ALIGNMENT_CENTER = byteArrayOf(ESC, 'a'.toByte(), 1)
        private val ALIGNMENT_RIGHT = byteArrayOf(ESC, 'a'.toByte(), 2)
        private val FONT_BOLD_ON = byteArrayOf(ESC, 'E'.toByte(), 1)
        private val FONT_BOLD_OFF = byteArrayOf(ESC, 'E'.toByte(), 0)

        /**
         * ByteBuffer writes big-endian, so index 3 is the lowest-order byte of value.
         */
        private fun intToByteArray(value: Int): Byte {
            return ByteBuffer.allocate(4).putInt(value).array()[3]
        }
    }
}

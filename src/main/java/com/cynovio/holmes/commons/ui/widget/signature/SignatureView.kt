/*
 * Collects every stroke into one Path and draws it with one Paint, both on screen in onDraw and
 * into the bitmap behind getBytes. A touch-down starts a new sub-path, and moves and the final up
 * extend it with quadratic curves. hasSignature is the dirty flag: any move or up sets it and only
 * clear resets it. The view takes focus so that it can receive the Back key.
 */
package com.cynovio.holmes.commons.ui.widget.signature

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.util.AttributeSet
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import java.io.ByteArrayOutputStream

/**
 * A canvas the user signs on with a finger. It tells its listeners when the drawing changes, when
 * it is cleared and when signing is cancelled (Back), and gives the signature as a PNG.
 */
class SignatureView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) :
        View(context, attrs, defStyleAttr) {

    interface OnDrawListener {
        fun onDraw(isDirty: Boolean)
    }

    interface OnClearListener {
        fun onClear()
    }

    interface OnCancelListener {
        fun onCancel()
    }

    private val paint = Paint().apply {
        isAntiAlias = true
        color = Color.BLACK
        style = Paint.Style.STROKE
        strokeJoin = Paint.Join.ROUND
        strokeCap = Paint.Cap.ROUND
        // The width is given in dp, so 3dp becomes 9 pixels at density 3.
        strokeWidth = STROKE_WIDTH_DP * context.resources.displayMetrics.density
    }

    private val path = Path()
    private var lastX = 0f
    private var lastY = 0f
    private var hasSignature = false
    /**
     * Whether the current stroke has moved yet; on ACTION_UP it tells a tap from a drag.
     */
    private var strokeMoved = false

    private var onDrawListener: OnDrawListener? = null
    private var onClearListener: OnClearListener? = null
    private var onCancelListener: OnCancelListener? = null

    init {
        isFocusable = true
        isFocusableInTouchMode = true
    }

    fun setOnDrawListener(listener: OnDrawListener?) {
        onDrawListener = listener
    }

    fun setOnClearListener(listener: OnClearListener?) {
        onClearListener = listener
    }

    fun setOnCancelListener(listener: OnCancelListener?) {
        onCancelListener = listener
    }

    /**
     * True once something has been drawn since the view was created or last cleared.
     */
    override fun isDirty(): Boolean = hasSignature

    fun clear() {
        path.reset()
        hasSignature = false
        invalidate()
        onClearListener?.onClear()
        // The draw listener hears false so it sees the view as empty again.
        onDrawListener?.onDraw(false)
    }

    /**
     * The signature as PNG bytes: black strokes on white, the size of the view.
     */
    fun getBytes(): ByteArray {
        // At least 1x1, since createBitmap throws on a zero size, as before the first layout.
        val bitmap = Bitmap.createBitmap(Math.max(width, 1), Math.max(height, 1), Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        canvas.drawColor(Color.WHITE)
        canvas.drawPath(path, paint)
        val stream = ByteArrayOutputStream()
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream)
        // The PNG bytes are already in the stream, so the bitmap memory is released at once.
        bitmap.recycle()
        return stream.toByteArray()
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        canvas.drawPath(path, paint)
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        val x = event.x
        val y = event.y
        when (event.action) {
            MotionEvent.ACTION_DOWN -> {
                // Keeps a scrolling parent from taking over the gesture while the user signs.
                parent?.requestDisallowInterceptTouchEvent(true)
                path.moveTo(x, y)
                strokeMoved = false
                lastX = x
                lastY = y
                // Returning true on down is what makes the view receive the move and up events
                // that follow.
                return true
            }
            MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP -> {
                // Samples batched between frames are replayed first, so fast strokes keep their
                // shape.
                for (i in 0 until event.historySize) {
                    lineTo(event.getHistoricalX(i), event.getHistoricalY(i))
                }
                lineTo(x, y)
                if (event.action == MotionEvent.ACTION_UP && !strokeMoved) {
                    // A tap without movement still leaves a dot.
                    path.addCircle(x, y, paint.strokeWidth / 2, Path.Direction.CW)
                }
                // Only a move sets this; an up clears it ready for the next stroke.
                strokeMoved = event.action == MotionEvent.ACTION_MOVE
                hasSignature = true
                invalidate()
                onDrawListener?.onDraw(true)
                return true
            }
        }
        // Other actions, e.g. ACTION_CANCEL, are not consumed and leave the path unchanged.
        return false
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        // Back is taken only when a cancel listener is set; otherwise the default handling runs.
        if (keyCode == KeyEvent.KEYCODE_BACK && onCancelListener != null) {
            onCancelListener?.onCancel()
            return true
        }
        return super.onKeyDown(keyCode, event)
    }

    private fun lineTo(x: Float, y: Float) {
        // The previous sample is the control point and the midpoint to the new one is the end, so
        // the curves join smoothly; e.g. with previous (10,0) and new (20,10) the curve ends at
        // (15,5).
        path.quadTo(lastX, lastY, (x + lastX) / 2, (y + lastY) / 2)
        lastX = x
        lastY = y
    }

    companion object {
        private const val STROKE_WIDTH_DP = 3f
    }
}

/*
 * Stateless view helpers for accessibility, colour scaling and the soft keyboard, plus one shared
 * store: a process-wide map of typefaces keyed by asset path. Each typeface is loaded from assets
 * on first request and reused after that.
 */
package com.cynovio.holmes.commons.ui.util

import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.os.Build
import android.view.View
import android.view.inputmethod.InputMethodManager
import java.util.Hashtable

object UIUtils {

    private val typeFaceCache = Hashtable<String, Typeface>()

    // using API 16: Android JellyBean 4.1 onwards
    fun setAccessibilityIgnore(view: View) {
        view.isClickable = false
        view.isFocusable = false
        view.contentDescription = ""
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            view.importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
        }
    }

    /**
     * Each channel is multiplied by factor and rounded, alpha only when scaleAlpha is set:
     * 0xFF804020 at 0.5 without alpha gives alpha 255, red 64, green 32, blue 16.
     */
    fun scaleColor(color: Int, factor: Float, scaleAlpha: Boolean): Int {
        val alpha = Color.alpha(color)
        val red = Color.red(color)
        val green = Color.green(color)
        val blue = Color.blue(color)
        return Color.argb(
                if (scaleAlpha) Math.round(alpha * factor) else alpha,
                Math.round(red * factor),
                Math.round(green * factor),
                Math.round(blue * factor)
        )
    }

    fun getTypeFace(context: Context, assetStr: String): Typeface? {
        // The lock makes the check and the insert one step, so two threads asking for the same
        // asset path cannot both load it.
        synchronized(typeFaceCache) {
            if (!typeFaceCache.containsKey(assetStr)) {
                val t = Typeface.createFromAsset(context.assets, assetStr)
                typeFaceCache[assetStr] = t
            }
            return typeFaceCache[assetStr]
        }
    }


    /**
     * A null view does nothing, and a null context also ends with no call, because the manager
     * lookup then yields null.
     */
    fun hideSoftKeyboard(context: Context?, view: View?) {
        if (view != null)
            view.hideSoftKeyboard(context);
    }

}

/**
 * Closes the soft keyboard if it is open for this view's window.
 */
private fun View.hideSoftKeyboard(context: Context?) {
    val inputMethodManager = context?.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager?
    inputMethodManager?.hideSoftInputFromWindow(windowToken, 0)
}

package com.cynovio.holmes.util

import android.annotation.SuppressLint
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.support.annotation.StringRes
import android.view.Gravity
import android.widget.Toast
import com.cynovio.holmes.data.source.local.SessionLocalDataSource

/**
 * Shared toast helper. Toasts are dropped while the session reports the app out of focus, unless
 * forced.
 */
object ToastManager {
    // Bit flags combined into the positionDuration argument
    const val LENGTH_LONG = 4
    /**
     * LENGTH_SHORT wins if both length flags are set. LENGTH_LONG is never tested because long is
     * the default. For example, POSITION_CENTER or LENGTH_SHORT (9) gives a short, centered toast.
     */
    const val LENGTH_SHORT = 8
    const val POSITION_CENTER = 1
    const val POSITION_BOTTOM = 2

    /**
     * Display a toast, by default long and centered vertically
     *
     * see also [Toast.makeText]
     * @param context application context
     * @param message string
     * @param positionDuration combination of the position and length flags
     */
    @SuppressLint("ShowToast")
    fun showToast(context: Context, message: String, positionDuration : Int = POSITION_CENTER) {
        // setup the toast
        Handler(Looper.getMainLooper()).post {
            // The toast is built inside the posted runnable, so it is created and shown on the
            // main looper whatever thread calls this.
            val length = when {
                (positionDuration and LENGTH_SHORT) != 0 -> Toast.LENGTH_SHORT
                else -> Toast.LENGTH_LONG
            }
            val errorToast = Toast.makeText(context, message, length)
            // Not forced, so the toast is silently skipped when the app is out of focus.
            showToast(errorToast, false, positionDuration)
        }
    }

    /**
     * Display a toast, by default long and centered vertically
     *
     * see also [Toast.makeText]
     * @param context application context
     * @param resId resource of string
     * @param positionDuration combination of the position and length flags
     */
    @SuppressLint("ShowToast")
    fun showToast(context: Context, @StringRes resId: Int, positionDuration : Int = POSITION_CENTER) {
        // setup the toast
        Handler(Looper.getMainLooper()).post {
            val toastLength = when {
                (positionDuration and LENGTH_SHORT) != 0 -> Toast.LENGTH_SHORT
                else -> Toast.LENGTH_LONG
            }
            showToast(Toast.makeText(context, resId, toastLength), false, positionDuration)
        }
    }

    /**
     * Force toast to display regardless of app focus
     *
     * see also [Toast.makeText]
     * @param context application context
     * @param message string
     */
    fun forceShowToast(context: Context, message: String) {
        // setup the toast
        val errorToast = Toast.makeText(context, message, Toast.LENGTH_LONG)
        // Unlike showToast, this creates and shows the toast on the caller's thread rather than
        // posting to the main looper.
        showToast(errorToast, true)
    }

    /**
     * Force toast to display regardless of app focus
     *
     * see also [Toast.makeText]
     * @param context application context
     * @param message string
     * @param toastLength toast duration (e.g.,[Toast.LENGTH_SHORT] or
     * [Toast.LENGTH_LONG])
     */
    fun forceShowToast(context: Context, message: String, toastLength: Int) {
        // setup the toast
        val errorToast = Toast.makeText(context, message, toastLength)
        showToast(errorToast, true)
    }

    /**
     * Force toast to display regardless of app focus
     *
     * see also [Toast.makeText]
     * @param context application context
     * @param resId string resource identifier
     */
    fun forceShowToast(context: Context, @StringRes resId: Int) {
        // setup the toast
        val errorToast = Toast.makeText(context, resId, Toast.LENGTH_LONG)
        showToast(errorToast, true)
    }

    /**
     * Only the POSITION_CENTER bit is checked. POSITION_BOTTOM, or any value without bit 1, keeps
     * the toast's default gravity.
     */
    private fun showToast(errorToast: Toast, force: Boolean, position : Int = POSITION_CENTER) {
        // show the toast
        if (SessionLocalDataSource.getInstance().isAppOnFocus || force) {
            if ((position and POSITION_CENTER) != 0) errorToast.setGravity(Gravity.CENTER_VERTICAL, 0, 0)
            errorToast.show()
        }
    }
}

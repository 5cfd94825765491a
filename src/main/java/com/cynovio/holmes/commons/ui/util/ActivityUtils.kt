package com.cynovio.holmes.commons.ui.util

import android.os.Build
import android.support.annotation.IdRes
import android.support.v4.app.Fragment
import android.support.v7.app.AppCompatActivity
import android.view.WindowManager

/**
 * Lets the window draw under the status bar by lifting layout limits; applied only from KitKat
 * onward.
 */
inline fun AppCompatActivity.enableTransparentStatusBar() {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
        window.setFlags(
            WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS,
            WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS)
    }
}

/**
 * True only while the decor view and all its ancestors are visible.
 */
inline fun AppCompatActivity.isVisible(): Boolean {
    return window.decorView.isShown
}

fun AppCompatActivity.addFragment(@IdRes containerId: Int, fragment: Fragment, tag: String) {
    ActivityUtils.addFragment(supportFragmentManager, containerId, fragment, tag)
}

package com.cynovio.holmes.commons.ui.util

import android.content.Context
import android.os.Build
import android.support.annotation.ColorInt
import android.support.annotation.ColorRes
import android.support.annotation.IdRes
import android.support.v4.app.Fragment
import android.support.v4.app.FragmentManager
import android.support.v4.content.ContextCompat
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

/**
 * Fragment transactions and resource lookups shared by the activities.
 */
object ActivityUtils {

    /**
     * Shows fragment in the container, in place of whatever it held, under tag.
     */
    fun addFragment(fragmentManager: FragmentManager, @IdRes containerId: Int, fragment: Fragment, tag: String) {
        fragmentManager.beginTransaction()
                .replace(containerId, fragment, tag)
                .commit()
    }

    /**
     * Like [addFragment], but the change is put on the back stack (named tag), so Back returns
     * to the previous fragment.
     */
    fun addBackEnabledFragment(fragmentManager: FragmentManager, @IdRes containerId: Int, fragment: Fragment, tag: String) {
        fragmentManager.beginTransaction()
                .replace(containerId, fragment, tag)
                .addToBackStack(tag)
                .commit()
    }

    /**
     * Adds fragment to the container, on top of what it holds.
     */
    fun addFragmentToActivity(fragmentManager: FragmentManager, fragment: Fragment, @IdRes containerId: Int) {
        fragmentManager.beginTransaction()
                .add(containerId, fragment)
                .commit()
    }

    @ColorInt
    fun getColor(context: Context, @ColorRes colorRes: Int): Int = ContextCompat.getColor(context, colorRes)
}

/*
 * Builds tinted, sized drawables from the Google Material icon set of the Iconics library, and
 * installs an Iconics layout inflater factory on the given inflater, wrapping the AppCompat
 * delegate, so inflated views can render icon-font glyphs.
 */
package com.cynovio.holmes.util

import android.content.Context
import android.graphics.drawable.Drawable
import android.support.annotation.ColorRes
import android.support.annotation.DimenRes
import android.support.v4.view.LayoutInflaterCompat
import android.support.v7.app.AppCompatDelegate
import android.view.LayoutInflater

import com.cynovio.holmes.commons.ui.widget.IconHelper
import com.mikepenz.google_material_typeface_library.GoogleMaterial
import com.mikepenz.iconics.IconicsDrawable
import com.mikepenz.iconics.context.IconicsLayoutInflater

/**
 * Android Iconics icon helper
 */
class AndroidIconicsIconHelper(private val context: Context, private val inflater: LayoutInflater,
                               private val delegate: AppCompatDelegate) : IconHelper {
    override fun getDrawableIcon(iconName: String, @ColorRes iconColor: Int, @DimenRes size: Int): Drawable {
        // The name gets the "gmd_" prefix before the enum lookup, so "home" resolves to gmd_home;
        // a name with no matching constant makes valueOf throw IllegalArgumentException.
        return IconicsDrawable(context, GoogleMaterial.Icon.valueOf("gmd_$iconName"))
                .colorRes(iconColor).sizeRes(size)
    }

    override fun enableIconFont() {
        // The factory only affects views inflated through this inflater after the call.
        LayoutInflaterCompat.setFactory(inflater, IconicsLayoutInflater(delegate))
    }
}

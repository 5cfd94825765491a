package com.cynovio.holmes.commons.ui.widget

import android.graphics.drawable.Drawable
import android.support.annotation.ColorRes
import android.support.annotation.DimenRes

/**
 * Turns icon names (as the configuration sends them) into drawables.
 */
interface IconHelper {

    fun getDrawableIcon(iconName: String, @ColorRes iconColor: Int, @DimenRes size: Int): Drawable

    /**
     * Lets layouts inflated afterwards show icon-font glyphs.
     */
    fun enableIconFont()
}

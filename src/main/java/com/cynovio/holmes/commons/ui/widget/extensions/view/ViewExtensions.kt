package com.cynovio.holmes.commons.ui.widget.extensions.view

import android.view.View

/**
 * Shows the view when displayed is true, otherwise removes it from the layout (GONE).
 */
fun View.setDisplayed(displayed: Boolean) {
    visibility = if (displayed) View.VISIBLE else View.GONE
}

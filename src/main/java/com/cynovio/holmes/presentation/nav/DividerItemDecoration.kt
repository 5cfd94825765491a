package com.cynovio.holmes.presentation.nav

import android.content.Context

/**
 * Draws the theme's list divider between the items of a linear list, in the given orientation
 * (LinearLayoutManager.VERTICAL or HORIZONTAL).
 */
open class DividerItemDecoration(context: Context, orientation: Int) :
        android.support.v7.widget.DividerItemDecoration(context, orientation)

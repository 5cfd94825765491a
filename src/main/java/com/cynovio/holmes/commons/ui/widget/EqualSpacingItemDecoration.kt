package com.cynovio.holmes.commons.ui.widget

import android.graphics.Rect
import android.support.v7.widget.RecyclerView
import android.view.View

/**
 * Puts the same gap (spacing, in pixels) between the columns of a grid and at both its edges, and
 * the same gap above the first row and below every row.
 */
class EqualSpacingItemDecoration(private val spacing: Int, private val columnCount: Int) : RecyclerView.ItemDecoration() {

    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        val position = parent.getChildAdapterPosition(view)
        if (position == RecyclerView.NO_POSITION || columnCount <= 0) {
            return
        }
        val column = position % columnCount
        // Each of the columnCount + 1 gaps is spacing wide, shared out between neighbouring items.
        outRect.left = spacing - column * spacing / columnCount
        outRect.right = (column + 1) * spacing / columnCount
        if (position < columnCount) {
            outRect.top = spacing
        }
        outRect.bottom = spacing
    }
}

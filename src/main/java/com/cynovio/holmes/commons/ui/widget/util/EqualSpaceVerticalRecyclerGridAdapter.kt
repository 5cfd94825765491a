package com.cynovio.holmes.commons.ui.widget.util

import android.content.Context
import android.support.annotation.DimenRes
import android.support.v7.widget.GridLayoutManager
import android.support.v7.widget.RecyclerView
import android.util.DisplayMetrics
import android.view.WindowManager

import com.cynovio.holmes.commons.ui.widget.EqualSpacingItemDecoration

/**
 * Equal Space RecyclerView Adapter
 * <p/>
 * An abstract adapter for RecyclerView that allows you to provide the width of each item
 * and will dynamically create columns and equal spacing around all items. A
 * [GridLayoutManager] is set on the RecyclerView when this adapter is attached to it.
 * <p/>
 * To use, just have your RecyclerView Adapter extend this rather than the standard
 * [RecyclerView.Adapter]
 * <p/>
 * The item width can be provided as a pixel, dp or dimension resource value. The first
 * supplied one (not -1) is used in that order; at least one must be supplied.
 *
 * @param itemWidthInPx The item width for a pixel value
 * @param itemWidthInDp The item width for a dp value
 * @param itemWidthId The item width for a dimen resource
 * @param context the current context
 */
abstract class EqualSpaceVerticalRecyclerGridAdapter<T : RecyclerView.ViewHolder>(
        itemWidthInPx: Int = -1,
        itemWidthInDp: Int = -1,
        @DimenRes itemWidthId: Int = -1,
        context: Context
) : RecyclerView.Adapter<T>() {
    protected val context: Context
    /**
     * -1 means no decoration has been added yet, so detaching removes nothing.
     */
    private var decoratorIndex = -1
    private val dm = DisplayMetrics()

    private var itemWidthInPx: Int

    /**
     * The display metrics must be filled first because the dp conversion uses the density. For
     * example, 100 dp at density 2.0 gives 200 px.
     */
    init {

        val wm = context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
        wm.defaultDisplay.getMetrics(dm)

        // Determine grid item width
        this.itemWidthInPx = if (itemWidthInPx != -1) {
            itemWidthInPx
        } else if (itemWidthInDp != -1) {
            (itemWidthInDp * dm.density).toInt()
        } else if (itemWidthId != -1) {
            // getDimension returns pixels as a float, and the fraction is dropped.
            context.resources.getDimension(itemWidthId).toInt()
        } else {
            // -1 marks a width as not supplied, so -1 itself can't be used as a real width.
            throw IllegalArgumentException("One of the itemWidth parameters must be supplied")
        }

        this.context = context
    }

    override fun onAttachedToRecyclerView(recyclerView: RecyclerView) {
        // 8 dp in pixels, for example 16 px at density 2.0.
        val padding = 4 * 2 * dm.density // padding around each item
        // Width of the RecyclerView, or of the screen if it has not been laid out yet. For example,
        // 1080 / (200 + 16) gives 5 columns. At least one column is always used.
        val availableWidth = if (recyclerView.width > 0) recyclerView.width else dm.widthPixels
        val gridColumnCount = (availableWidth / (itemWidthInPx + padding)).toInt().coerceAtLeast(1) // number of columns in grid
        val totalItemWidth = itemWidthInPx * gridColumnCount // aggregate pixel width of all the columns
        // Spreads the leftover available width across columns + 1 gaps.
        // For example, (1080 - 1000) / 6 = 13 px, with the remainder dropped by integer division.
        val decorationWidth = (availableWidth - totalItemWidth) / (gridColumnCount + 1) // associate remaining width equally

        // Set the layout manager and decorator for the recyclerView
        recyclerView.layoutManager = GridLayoutManager(context, gridColumnCount)

        // Remember the decoration index so it can be removed when detached
        decoratorIndex = recyclerView.itemDecorationCount
        // The count read before adding equals this decoration's index. It stays valid only while
        // no earlier decoration is removed.
        recyclerView.addItemDecoration(EqualSpacingItemDecoration(decorationWidth, gridColumnCount))

        super.onAttachedToRecyclerView(recyclerView)
    }

    override fun onDetachedFromRecyclerView(recyclerView: RecyclerView) {
        if (decoratorIndex != -1) {
            recyclerView.removeItemDecorationAt(decoratorIndex)
        }
        super.onDetachedFromRecyclerView(recyclerView)
    }
}

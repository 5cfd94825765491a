/*
 * A FrameLayout that inflates an image with an overlay container above it, and moves any child
 * views declared in XML into that overlay, which is pinned to the bottom. Every constructor calls
 * init first, and it must come first: init finds the inner views that the later steps write into.
 * When attributes are given, processAttrs reads them once through ViewAttributes. It then sets the
 * overlay's gravity, the image's scale type and source, and copies the view's own layout_width and
 * layout_height onto both the inflated root and the image. XML children arrive after construction
 * through addView, so by then overlayContainer is set.
 */
package com.cynovio.holmes.commons.ui.widget

import android.content.Context
import android.os.Build
import android.support.annotation.RequiresApi
import android.util.AttributeSet
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.RelativeLayout

import com.cynovio.holmes.commons.ui.R

class ImageWithBottomOverlayView : FrameLayout
{
    private var rootContainer: View? = null
    private var overlayContainer: RelativeLayout? = null
    var imageView: ImageView? = null
        private set

    constructor(context: Context) : super(context) {
        init(context)
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        init(context)

        processAttrs(context, attrs)
    }

    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        init(context)

        processAttrs(context, attrs)
    }

    @RequiresApi(Build.VERSION_CODES.LOLLIPOP)
    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int, defStyleRes: Int) : super(context, attrs, defStyleAttr, defStyleRes) {
        init(context)

        processAttrs(context, attrs)
    }

    private fun init(context: Context)
    {
        val layoutInflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        // attachToRoot is true, so the inflated root passes through this class's addView while
        // overlayContainer is still null. Its root id sends it to super.addView. A root with any
        // other id would be silently dropped.
        this.rootContainer = layoutInflater.inflate(R.layout.view_image_with_bottom_overlay, this, true)
            .findViewById(R.id.view_image_with_bottom_overlay_root)
        this.imageView = rootContainer?.findViewById(R.id.view_image_with_bottom_overlay_image)
        this.overlayContainer = rootContainer?.findViewById(R.id.view_image_with_bottom_overlay_overlay_container)
    }

    private fun processAttrs(context: Context, attrs: AttributeSet)
    {
        val viewAttrs = ViewAttributes(context, attrs)
        setBottomOverlayGravity(viewAttrs.isOverlayAlignStart)
        initImageViewAttrs(viewAttrs)
        // The view's own layout size is copied onto the inflated root so that the inner layout
        // fills the same box.
        resetViewDimensions(viewAttrs, rootContainer)
    }

    private fun initImageViewAttrs(viewAttrs: ViewAttributes)
    {
        imageView?.scaleType = viewAttrs.scaleType
        resetViewDimensions(viewAttrs, imageView)

        if (viewAttrs.resourceId != NON_EXISTING_RESOURCE)
        {
            imageView?.setImageResource(viewAttrs.resourceId)
        }
    }

    // This changes the existing params object in place and does not call setLayoutParams. A null
    // view or null params leaves everything unchanged. MATCH_PARENT (-1) and WRAP_CONTENT (-2)
    // pass through as raw values.
    private fun resetViewDimensions(viewAttrs: ViewAttributes, view: View?)
    {
        val layoutParams = view?.layoutParams
        layoutParams?.height = viewAttrs.height
        layoutParams?.width = viewAttrs.width
    }

    private fun setBottomOverlayGravity(isOverlayAlignStart: Boolean?)
    {
        // true gives START|BOTTOM, false gives BOTTOM|END, and null gives BOTTOM with no
        // horizontal gravity.
        val gravity = if (isOverlayAlignStart != null) {
            if (isOverlayAlignStart) Gravity.START or Gravity.BOTTOM else Gravity.BOTTOM or Gravity.END
        } else {
            Gravity.BOTTOM
        }

        overlayContainer?.gravity = gravity
    }

    // children declared in XML go into the overlay container; the view's own parts stay here
    override fun addView(child: View, index: Int, params: ViewGroup.LayoutParams)
    {
        // The view's own inner parts keep their place in the FrameLayout. Every other child goes
        // into the overlay and takes that container's gravity.
        when (child.id)
        {
            R.id.view_image_with_bottom_overlay_image          ,
            R.id.view_image_with_bottom_overlay_root           ,
            R.id.view_image_with_bottom_overlay_overlay_container ->
            {
                super.addView(child, index, params)
            }
            else ->
            {
                overlayContainer?.addView(child, index, params)
            }
        }
    }


    // Both TypedArrays are recycled right after they are read, so every value is copied into a
    // field first.
    private class ViewAttributes(context: Context, attrs: AttributeSet)
    {
        val resourceId: Int

        val isOverlayAlignStart: Boolean

        val scaleType: ImageView.ScaleType

        val width: Int
        val height: Int

        init
        {
            val attributes = context.obtainStyledAttributes(attrs, R.styleable.ImageWithBottomOverlayView)

            this.resourceId = attributes.getResourceId(R.styleable.ImageWithBottomOverlayView_imageSource, NON_EXISTING_RESOURCE)
            // With no attribute set, the overlay sits at the bottom-start corner.
            this.isOverlayAlignStart = attributes.getBoolean(R.styleable.ImageWithBottomOverlayView_overlay_align_start, true)

            // The attribute is an index into SCALE_TYPES, so it must fall within 0..7. The
            // default, 5, selects CENTER.
            val scaleTypeIndex = attributes.getInt(R.styleable.ImageWithBottomOverlayView_imageScaleType, DEFAULT_SCALE_TYPE)
            scaleType = SCALE_TYPES[scaleTypeIndex]

            attributes.recycle()

            // read the layout width and height given to this view
            val a = context.obtainStyledAttributes(attrs, ImageWithBottomOverlayView.ANDROID_ATTRS_ARRAY)
            // If layout_width is missing, the -1 default means MATCH_PARENT.
            this.width = a.getLayoutDimension(ImageWithBottomOverlayView.ATTR_LAYOUT_WIDTH, -1)
            this.height = a.getLayoutDimension(ImageWithBottomOverlayView.ATTR_LAYOUT_HEIGHT, -1)
            a.recycle()
        }

        companion object
        {
            private val SCALE_TYPES = arrayOf(ImageView.ScaleType.MATRIX, ImageView.ScaleType.FIT_XY, ImageView.ScaleType.FIT_START, ImageView.ScaleType.FIT_CENTER, ImageView.ScaleType.FIT_END, ImageView.ScaleType.CENTER, ImageView.ScaleType.CENTER_CROP, ImageView.ScaleType.CENTER_INSIDE)
            private val DEFAULT_SCALE_TYPE = 5
        }
    }

    companion object
    {
        // getResourceId returns this value when imageSource is absent, and then setImageResource
        // is skipped.
        val NON_EXISTING_RESOURCE = -1

        private val ANDROID_ATTRS_ARRAY = intArrayOf(android.R.attr.layout_width, android.R.attr.layout_height)
        // These are positions within ANDROID_ATTRS_ARRAY, not attribute ids.
        val ATTR_LAYOUT_WIDTH = 0
        val ATTR_LAYOUT_HEIGHT = 1
    }
}

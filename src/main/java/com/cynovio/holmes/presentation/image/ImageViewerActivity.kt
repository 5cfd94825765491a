/*
 * Shows a list of image URLs as swipeable full-screen pages, opening at the selected image.
 * Tapping an image, which arrives as an OnImageTapEvent on the event bus, switches between a
 * visible action bar and immersive mode. Hiding and showing go through one Handler: each request
 * cancels the opposite pending runnable, so only the latest request takes effect. The activity is
 * registered on the bus only between onResume and onPause, so taps are handled only while it is
 * resumed.
 */
package com.cynovio.holmes.presentation.image

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.support.v4.app.Fragment
import android.support.v4.app.FragmentManager
import android.support.v4.app.FragmentStatePagerAdapter
import android.support.v4.view.ViewPager
import android.support.v7.app.AppCompatActivity
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import com.cynovio.holmes.R
import com.cynovio.holmes.commons.broadcast.event.EventBusFactory
import com.google.common.eventbus.Subscribe
import java.text.MessageFormat

class ImageViewerActivity : AppCompatActivity() {

    /**
     * Backs the pager adapter, so it must be filled in onCreate before the adapter is attached.
     */
    private var images: MutableList<String>? = null
    private var selectedImage: String? = null
    private var pager: ViewPager? = null

    /**
     * Records the requested state, not the one on screen: it flips as soon as hide or show is
     * called, before the delayed runnable runs, and toggle reads it.
     */
    private var visibleActionBar: Boolean = false
    /**
     * All three runnables are posted here, so removeCallbacks can cancel whichever one is still
     * pending.
     */
    private val hideHandler = Handler()

    private val hideActionBarRunnable = Runnable { hideActionBar() }
    private val hideStatusNavigationRunnable = HideStatusNavigationRunnable()
    private val showActionBarRunnable = ShowActionBarRunnable()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(com.cynovio.holmes.R.layout.activity_image_viewer)

        selectedImage = intent.getStringExtra(ImageViewerActivity.ARG_IMAGE_URL_SELECTED)

        // A missing list means a one-page viewer of the selected image; in that case selectedImage
        // must be present or the `!!` throws.
        images = intent.getStringArrayListExtra(ImageViewerActivity.ARG_IMAGE_URL_LIST)
        if (images == null) {
            images = mutableListOf()
            images!!.add(selectedImage!!)
        }

        pager = findViewById(com.cynovio.holmes.R.id.pager)
        val pagerAdapter = ScreenSlidePagerAdapter(supportFragmentManager)
        pager!!.setAdapter(pagerAdapter)
        pager!!.setPageTransformer(true, DepthPageTransformer())
        // The selected URL's index picks the first page shown; with the fallback one-item list
        // that index is 0.
        pager!!.setCurrentItem(images!!.indexOf(selectedImage!!), true)

        // The bar starts out shown; the first hide is scheduled from onPostCreate.
        visibleActionBar = true

        val actionBar = supportActionBar
        actionBar?.setDisplayHomeAsUpEnabled(true)
    }

    override fun onPostCreate(savedInstanceState: Bundle?) {
        super.onPostCreate(savedInstanceState)

        // The bar stays visible for 200 ms after creation, then the auto-hide runs.
        delayedHide(200)
    }

    override fun onResume() {
        super.onResume()

        EventBusFactory.getInstance().eventBus.register(this)
    }


    override fun onPause() {
        super.onPause()

        // Pairs with the register call in onResume, so a paused activity does not receive tap
        // events.
        EventBusFactory.getInstance().eventBus.unregister(this)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        val id = item.itemId

        if (android.R.id.home == id) {
            finish()

            return true
        }

        return super.onOptionsItemSelected(item)
    }

    private fun toggle() {
        if (visibleActionBar) {
            hideActionBar()
        } else {
            show()
        }
    }

    /**
     * Hides the bar at once, cancels any pending show and applies the immersive flags 300 ms
     * later.
     */
    private fun hideActionBar() {
        val actionBar = supportActionBar
        actionBar?.hide()

        visibleActionBar = false

        hideHandler.removeCallbacks(showActionBarRunnable)
        hideHandler.postDelayed(hideStatusNavigationRunnable, ImageViewerActivity.UI_ANIMATION_DELAY.toLong())
    }


    @SuppressLint("InlinedApi")
    private fun show() {
        // Drops the hide flags so the status and navigation bars come back. The two layout flags
        // are kept so the content is not laid out again; the action bar follows after
        // UI_ANIMATION_DELAY.
        pager!!.systemUiVisibility = View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION

        visibleActionBar = true

        hideHandler.removeCallbacks(hideStatusNavigationRunnable)
        hideHandler.postDelayed(showActionBarRunnable, ImageViewerActivity.UI_ANIMATION_DELAY.toLong())
    }


    private fun delayedHide(delayMillis: Int) {
        // Removing first means repeated calls restart the timer instead of stacking hides.
        hideHandler.removeCallbacks(hideActionBarRunnable)
        hideHandler.postDelayed(hideActionBarRunnable, delayMillis.toLong())
    }

    @Subscribe
    fun onImageTap(event: OnImageTapEvent) {
        toggle()
    }

    private inner class HideStatusNavigationRunnable : Runnable {
        @SuppressLint("InlinedApi")
        override fun run() {
            // The sticky immersive flag lets an edge swipe reveal the bars briefly without
            // clearing this state.
            pager!!.systemUiVisibility =
                    View.SYSTEM_UI_FLAG_LOW_PROFILE or
                            View.SYSTEM_UI_FLAG_FULLSCREEN or
                            View.SYSTEM_UI_FLAG_LAYOUT_STABLE or
                            View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY or
                            View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or
                            View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
        }
    }

    private inner class ShowActionBarRunnable : Runnable {
        override fun run() {
            supportActionBar?.show()
        }
    }

    private inner class ScreenSlidePagerAdapter internal constructor(fm: FragmentManager) : FragmentStatePagerAdapter(fm) {

        override fun getItem(position: Int): Fragment? {
            // Builds a new fragment for the URL at that page index.
            val image = images!![position]
            return ImageSlidePagerFragment.create(image)
        }

        override fun setPrimaryItem(container: ViewGroup, position: Int, `object`: Any) {
            if (supportActionBar != null) {
                // Sets a title such as page 3 of 5 (position 2, count 5), using the pattern in the
                // string resource.
                supportActionBar!!.title = MessageFormat.format(getString(R.string.image_viewer_count), position + 1, count)
            }

            super.setPrimaryItem(container, position, `object`)
        }

        override fun getCount(): Int {
            return images!!.size
        }
    }

    private class DepthPageTransformer : ViewPager.PageTransformer {

        private val MIN_SCALE = 0.75f

        /**
         * Position is the page's offset in page widths. For example, at 0.5 the page gets alpha
         * 0.5 and scale 0.75+0.25×0.5=0.875, and translationX is −0.5×width, so it stays in place
         * while it shrinks.
         */
        override fun transformPage(view: View, position: Float) {
            val pageWidth = view.width

            if (position < -1) { // [-Infinity,-1)
                // This page is way off-screen to the left.
                view.alpha = 0f

            } else if (position <= 0) { // [-1,0]
                // Use the default slide transition when moving to the left page
                view.alpha = 1f
                // Resets any scale or shift left over from an earlier pass through the (0,1]
                // branch.
                view.translationX = 0f
                view.scaleX = 1f
                view.scaleY = 1f

            } else if (position <= 1) { // (0,1]
                // Fade the page out.
                view.alpha = 1 - position

                // Counteract the default slide transition
                view.translationX = pageWidth * -position

                // Scale the page down (between MIN_SCALE and 1)
                val scaleFactor = MIN_SCALE + (1 - MIN_SCALE) * (1 - Math.abs(position))
                view.scaleX = scaleFactor
                view.scaleY = scaleFactor

            } else { // (1,+Infinity]
                // This page is way off-screen to the right.
                view.alpha = 0f
            }
        }
    }

    companion object {

        private const val UI_ANIMATION_DELAY = 300
        private const val ARG_IMAGE_URL_LIST = "image_url_list"
        private const val ARG_IMAGE_URL_SELECTED = "image_url_selected"

        /**
         * A null imageUrls leaves the list extra absent, so the viewer shows only selectedImage.
         */
        fun createIntent(context: Context, selectedImage: String, imageUrls: ArrayList<String>?): Intent {
            val intent = Intent(context, ImageViewerActivity::class.java)
            intent.putStringArrayListExtra(ImageViewerActivity.ARG_IMAGE_URL_LIST, imageUrls)
            intent.putExtra(ImageViewerActivity.ARG_IMAGE_URL_SELECTED, selectedImage)
            return intent
        }
    }
}

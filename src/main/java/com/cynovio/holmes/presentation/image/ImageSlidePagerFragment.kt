/*
 * Shows one media item as a pager page. create stores the URL in the fragment arguments, onCreate
 * reads it back, and onResume loads it into the preview with Glide. A tap on the preview,
 * recognised by a GestureDetector driven by TapListener, posts an OnImageTapEvent on the shared
 * event bus when the finger lifts. When the URL's MIME type is a video type, the play button is
 * shown, and clicking it starts the intent built by VideoPlaybackHelper.
 */
package com.cynovio.holmes.presentation.image

import android.net.Uri
import android.os.Bundle
import android.support.v4.app.Fragment
import android.view.GestureDetector
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView

import com.bumptech.glide.Glide
import com.bumptech.glide.load.DecodeFormat
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions
import com.cynovio.holmes.R
import com.cynovio.holmes.commons.broadcast.event.EventBusFactory
import com.cynovio.holmes.commons.camera.VideoPlaybackHelper
import com.cynovio.holmes.commons.extensions.any.ifNotNull
import com.cynovio.holmes.util.FileUtil

class ImageSlidePagerFragment : Fragment() {
    private var preview: ImageView? = null
    private var playBtn: ImageView? = null
    internal var url: String? = null
    private var tapDetector: GestureDetector? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        url = arguments?.getString(ARG_IMAGE_URL)
        tapDetector = GestureDetector(activity, TapListener())
        url = if (arguments != null) arguments?.getString(ARG_IMAGE_URL) else null
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view =
                inflater.inflate(R.layout.fragment_image_viewer_slide_page, container, false) as ViewGroup


        this.preview = view.findViewById<View>(R.id.preview) as ImageView?
        this.playBtn = view.findViewById<View>(R.id.play_button) as ImageView?


        this.preview!!.setOnTouchListener(object : View.OnTouchListener {
            // TapListener makes the detector return true for down and for a tap's up. A finger
            // that drags out of the tap area before lifting falls through to onFling, which
            // returns false, so no event is posted. The ACTION_UP check keeps the down event from
            // posting as well.
            override fun onTouch(view: View, event: MotionEvent): Boolean {
                if (this@ImageSlidePagerFragment.tapDetector!!.onTouchEvent(event)) {
                    if (MotionEvent.ACTION_UP == event.action) {
                        EventBusFactory.getInstance().getEventBus()
                                .post(object : OnImageTapEvent {

                                })
                    }
                }

                // Consuming every touch keeps the preview receiving the rest of each gesture.
                return true
            }
        })

        // url!! throws if the fragment was built without the image argument. A null intent from
        // the helper starts nothing.
        this.playBtn!!.setOnClickListener({
            val playIntent = VideoPlaybackHelper.createIntent(
                    this@ImageSlidePagerFragment.requireContext(),
                    this@ImageSlidePagerFragment.url!!,
                    getString(R.string.file_provider_authority)
            )
            if (playIntent != null) {
                startActivity(playIntent)
            }
        })

        return view
    }

    override fun onResume() {
        super.onResume()
        if (preview != null) {
            // Loads without transformations, decoding to ARGB_8888 and never to a hardware bitmap,
            // and cross-fades the image in.
            Glide.with(requireActivity()).load(url).diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
                    .dontTransform()
                    .format(DecodeFormat.PREFER_ARGB_8888)
                    .disallowHardwareConfig()
                    .transition(
                        DrawableTransitionOptions.withCrossFade()
                    )
                    .into(this.preview!!)
        }
        // This fragment only ever sets the play button to VISIBLE, so its starting visibility
        // comes from the layout.
        FileUtil
                .getMimeTypeFrom(this.uri!!)
                .ifNotNull(false, {
                    if (FileUtil.isVideoType(it)) {
                        this.playBtn!!.visibility = View.VISIBLE
                    }
                })
    }

    /**
     * Parsed again from url on every access.
     */
    private val uri: Uri?
        get() = Uri.parse(this.url)

    /**
     * onDown must return true so the detector keeps tracking the gesture through to the up event.
     */
    private inner class TapListener : GestureDetector.OnGestureListener {
        override fun onDown(e: MotionEvent): Boolean {
            return true
        }

        override fun onShowPress(e: MotionEvent) {

        }

        override fun onSingleTapUp(e: MotionEvent): Boolean {
            return true
        }

        override fun onScroll(
            e1: MotionEvent,
            e2: MotionEvent,
            distanceX: Float,
            distanceY: Float
        ): Boolean {
            return false
        }

        override fun onLongPress(e: MotionEvent) {

        }

        override fun onFling(
            e1: MotionEvent,
            e2: MotionEvent,
            velocityX: Float,
            velocityY: Float
        ): Boolean {
            return false
        }
    }

    companion object {
        private const val ARG_IMAGE_URL = "image"

        /**
         * The URL goes into the arguments bundle, so it is still there when Android recreates the
         * fragment and onCreate reads it again.
         */
        fun create(url: String): ImageSlidePagerFragment {
            val fragment = ImageSlidePagerFragment()
            val bundle = Bundle()
            bundle.putString(ARG_IMAGE_URL, url)
            fragment.arguments = bundle
            return fragment
        }
    }
}

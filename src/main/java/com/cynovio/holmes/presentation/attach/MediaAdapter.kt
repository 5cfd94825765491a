/*
 * Shows a task's attachments as grid cells, each drawn in one of three ways: as an archive marker,
 * as a missing-file placeholder with a delete control, or as a thumbnail with play, download and
 * delete controls. The attachments list backs getCount. add fills it and also records the media
 * URI in images, adds to totalFileSize and switches the empty and grid views through the View
 * callbacks. Each inflated cell is kept in viewMap under its file name, which lets
 * setTranscodeProgress find a cell later and update its progress bar. Taps are passed out through
 * View; the adapter does not open, play or delete anything itself.
 */
package com.cynovio.holmes.presentation.attach

import android.net.Uri
import android.support.v4.app.FragmentActivity
import android.view.MotionEvent
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.DecodeFormat
import com.cynovio.holmes.R
import com.cynovio.holmes.commons.ui.widget.ImageWithBottomOverlayView
import com.cynovio.holmes.commons.ui.widget.extensions.view.setDisplayed
import com.cynovio.holmes.data.source.SessionValuesDataSource
import com.cynovio.holmes.model.repo.TaskAttachment
import com.cynovio.holmes.util.DateTimeUtil
import com.cynovio.holmes.util.NetworkUtil
import com.cynovio.holmes.util.TaskAttachmentUtil
import com.google.common.base.Predicate
import org.apache.commons.lang3.StringUtils
import java.io.File
import java.text.MessageFormat

class MediaAdapter(
        val parentFragment: FragmentActivity
        , private val sessionPreferences: SessionValuesDataSource
        , private val isDeleteAttachmentEnabled: Predicate<TaskAttachment>
        , internal val view: View
) : BaseAdapter() {
    /**
     * Running sum of fileSize over every attachment passed to add.
     */
    internal var totalFileSize = 0L
    /**
     * Cells keyed by attachment fileName; getView and setTranscodeProgress both read from this
     * map.
     */
    private var viewMap = HashMap<String, android.view.View>()
    /**
     * Media URIs in the order add received them; the whole list goes to the image viewer on every
     * image tap.
     */
    internal val images = ArrayList<String>()
    internal var attachments: MutableList<TaskAttachment> = ArrayList()


    /**
     * Callbacks the adapter uses to report taps and to switch between the empty view and the grid.
     */
    interface View {
        fun removeMediaAttachment(taskAttachment:TaskAttachment)
        fun showImageViewerScreen(mediaUri:String, images:ArrayList<String>)
        fun playVideo(mediaUri:String)
        fun showEmptyMediaView(isVisible:Boolean)
        fun showMediaGrid(isVisible:Boolean)
    }

    override fun getCount(): Int {
        return attachments.size
    }

    override fun getItem(position: Int): Any? {
        return null
    }

    override fun getItemId(position: Int): Long {
        return 0
    }

    /**
     * Checks run in order: archived items return first, then a local file that is missing or
     * empty, then the full thumbnail binding.
     */
    override fun getView(position: Int, convertView: android.view.View?, parent: ViewGroup): android.view.View {
        val taskAttachment:TaskAttachment = attachments[position]
        // Views are cached per file name and inflated only once.
        var convertView:android.view.View? = viewMap[taskAttachment.fileName]
        if (convertView == null) {
            parentFragment.layoutInflater.let{ layoutInflater ->
                convertView = layoutInflater.inflate(R.layout.task_scan_attach_img, null, true)
                // Needs a non-null fileName, otherwise the !! throws at this point.
                viewMap[taskAttachment.fileName!!] = convertView!!
            }
        }

        val imageView:ImageView? = convertView!!.findViewById<ImageWithBottomOverlayView>(R.id.include_task_scan_attach_location_status_overlay).imageView
        val playIcon:ImageView = convertView!!.findViewById(R.id.play_button)
        val downloadButton:ImageView? = convertView!!.findViewById(R.id.download_button)
        val deleteButton:ImageView = convertView!!.findViewById(R.id.imageViewDelete)

        // Archived items show only the archive marker and return before any touch listener is
        // attached.
        if (taskAttachment.isArchive) {
            imageView!!.visibility = android.view.View.GONE
            playIcon.visibility = android.view.View.GONE
            deleteButton.visibility = android.view.View.GONE
            val archiveValue = convertView!!.findViewById<ImageView>(R.id.field_archive_value)
            archiveValue.visibility = android.view.View.VISIBLE
            return convertView!!
        }

        // Only attachments with a local mobileFileName are checked on disk; server-only ones skip
        // this branch.
        taskAttachment.mobileFileName?.let {
           val mobileFileName = Uri.parse(it)
           if (isFileEmpty(mobileFileName)) {
               imageView?.visibility = android.view.View.GONE
               playIcon.visibility = android.view.View.GONE
               deleteButton?.visibility = android.view.View.VISIBLE
               // The removal request goes out on ACTION_UP. Returning true consumes every event,
               // so the rest of the gesture keeps coming to this view.
               deleteButton.setOnTouchListener(object : android.view.View.OnTouchListener {
                   override fun onTouch(view: android.view.View, event: MotionEvent): Boolean {
                       when (event.action) {
                           MotionEvent.ACTION_UP -> {
                               this@MediaAdapter.view.removeMediaAttachment(taskAttachment)
                           }
                       }
                       return true
                   }
               })
               val missingAttachmentImage = convertView!!.findViewById<ImageView>(R.id.missing_attachment_image)
               missingAttachmentImage.visibility = android.view.View.VISIBLE
               return convertView!!
            }
        }

        // This is the local mobileFileName when one is set, otherwise a server URL built from
        // webPath.
        val mediaUri = getAttachmentUri(taskAttachment)
        // The location status is shown only for images; for other types that view is left as the
        // cached cell had it.
        when (taskAttachment.isImage) {
            true -> loadLocationStatus(convertView!!, taskAttachment)
            false -> {}
        }
        loadThumbnail(taskAttachment, imageView)
        playIcon.setDisplayed(taskAttachment.isVideo)
        deleteButton.setOnTouchListener(object : android.view.View.OnTouchListener {
            override fun onTouch(view: android.view.View, event: MotionEvent): Boolean {
                when (event.action) {
                    MotionEvent.ACTION_UP -> {
                        this@MediaAdapter.view.removeMediaAttachment(taskAttachment)
                    }
                }
                return true
            }
        })

        // An image tap opens the viewer with the full images list. A video tap plays mediaUri.
        // Other types consume the tap and do nothing.
        imageView!!.setOnTouchListener(object : android.view.View.OnTouchListener {
            override fun onTouch(view: android.view.View, event: MotionEvent): Boolean {
                when (event.action) {
                    MotionEvent.ACTION_UP -> {
                        when {
                            taskAttachment.isImage -> this@MediaAdapter.view.showImageViewerScreen(mediaUri, images)
                            taskAttachment.isVideo -> this@MediaAdapter.view.playVideo(mediaUri)
                        }
                    }
                }
                return true
            }
        })

        // Writes a DateTimeUtil value into the attachment itself, so it is assigned once and kept
        // on later binds.
        if(taskAttachment.uploadedDateTime==null){
            taskAttachment.uploadedDateTime = DateTimeUtil.getDateAndConvertToWebformatToDate()
        }

        // The predicate alone decides whether the delete control is visible; its listener is
        // already attached either way.
        deleteButton.setDisplayed(isDeleteAttachmentEnabled.apply(taskAttachment))
        // A video with no local file hides play and shows download; a video with a local file does
        // the reverse. Non-video items keep what setDisplayed set above.
        when {
            taskAttachment.isVideo && StringUtils.isEmpty(taskAttachment.mobileFileName) -> {
              playIcon.visibility = android.view.View.GONE
              downloadButton!!.visibility = android.view.View.VISIBLE
            }
            taskAttachment.isVideo && StringUtils.isNotEmpty(taskAttachment.mobileFileName) -> {
              playIcon.visibility = android.view.View.VISIBLE
              downloadButton!!.visibility = android.view.View.GONE
            }
        }

        return convertView!!
    }

    /**
     * Returns true when the path does not exist or the file has zero bytes.
     */
    private fun isFileEmpty(uri: Uri): Boolean {
        val imageFile = File(uri.path)
        return !imageFile.exists() || imageFile.length() == 0L
    }

    /**
     * Shows the location status icon when the attachment has a location.
     * @param convertView : The grid item view.
     * @param taskAttachment : The task attachment holding the data.
     */
    private fun loadLocationStatus(convertView: android.view.View, taskAttachment: TaskAttachment) {
        // The icon and its container are shown or hidden together from one check.
        val attachmentLocationAvailable = TaskAttachmentUtil.isAttachmentLocationAvailable(taskAttachment)

        // set the validated location available task_icon
        val view = convertView.findViewById<ImageView>(R.id.location_status)
        view.setDisplayed(attachmentLocationAvailable)

        val statusContainer = convertView.findViewById<LinearLayout>(R.id.status_container)
        statusContainer.setDisplayed(attachmentLocationAvailable)
    }

    /**
     * Loads the attachment thumbnail into the given view.
     * @param taskAttachment : The attachment whose thumbnail is shown.
     * @param imageView : The image view to load into.
     */
    private fun loadThumbnail(taskAttachment: TaskAttachment, imageView: ImageView?) {
        // getDimension returns pixels as a float; both values are truncated by toInt for the
        // override.
        val thumbnailWidthPx = parentFragment.applicationContext.resources.getDimension(R.dimen.media_adapter_thumbnail_width)
        val thumbnailHeightPx = parentFragment.applicationContext.resources.getDimension(R.dimen.media_adapter_thumbnail_height)
        val url = getThumbnailUrl(taskAttachment)
        imageView?.let {
            // Decodes ARGB_8888 without hardware bitmaps and centre-crops to the thumbnail size. A
            // null imageView skips the load.
            Glide.with(parentFragment)
                    .load(url)
                    .override(thumbnailWidthPx.toInt(), thumbnailHeightPx.toInt())
                    .centerCrop()
                    .format(DecodeFormat.PREFER_ARGB_8888)
                    .disallowHardwareConfig()
                    .into(it)
        }
    }

    /**
     * Prefers the local file. Otherwise it builds the thumbnail URL from baseUrl, which must be
     * non-null, and webPath, using an empty string when webPath is null.
     */
    private fun getThumbnailUrl(taskAttachment: TaskAttachment): String {
        return taskAttachment.mobileFileName ?: NetworkUtil.formatUrl(sessionPreferences.baseUrl!!,
                API_ATTACHMENT_THUMBNAIL, taskAttachment.webPath ?: "")
    }

    private fun getAttachmentUri(taskAttachment: TaskAttachment): String {
        return taskAttachment.mobileFileName ?: NetworkUtil.formatUrl(sessionPreferences.baseUrl!!,
                API_ATTACHMENT, taskAttachment.webPath ?: "")
    }

    /**
     * The new attachment goes to the front of the list, so it appears as the first cell.
     */
    fun add(taskAttachment: TaskAttachment ) {
        attachments.add(0, taskAttachment)
        val attachmentUri=getAttachmentUri(taskAttachment)
        images.add(attachmentUri)
        totalFileSize += taskAttachment.fileSize
        // isEmpty comes from BaseAdapter and checks getCount. After an add the count is at least
        // 1, so the grid is shown and the empty view hidden.
        view.showEmptyMediaView(isEmpty)
        view.showMediaGrid(!isEmpty)
    }

    /**
     * Only the two lists are emptied; totalFileSize, viewMap and the View callbacks are left
     * unchanged.
     */
    fun clearMedia() {
        attachments.clear()
        images.clear()
    }

    /**
     * transcodeProgress is scaled by the bar's max. With max 100 and 0.42 the bar shows 42 and the
     * text shows 42. At 1.0 the result is 100, not below max, so the status container is hidden.
     * File names with no created cell are ignored.
     */
    fun setTranscodeProgress(fileName:String, transcodeProgress:Float) {
        val view = viewMap[fileName]
        when {
            view != null -> {
                view?.let {
                    val bar = it.findViewById<ProgressBar>(R.id.progressBar)
                    val progressPercentage = it.findViewById<TextView>(R.id.progressPercentage)
                    val progress = (bar.max * transcodeProgress).toInt()
                    bar.progress = progress
                    progressPercentage.text = MessageFormat.format(
                            parentFragment.resources.getString(R.string.attachment_media_video_transcode_progress)
                            , Integer.toString(progress))
                    val statusContainer = it.findViewById<LinearLayout>(R.id.transcode_status)
                    // Hide the transcode status once progress reaches the maximum.
                    statusContainer.setDisplayed(progress<bar.max)
                    // Causes a rebind; getView then finds the same cached cell by file name.
                    notifyDataSetChanged()
                }
            }
        }
    }

    companion object {

        /**
         * URL templates passed to NetworkUtil.formatUrl along with the attachment's webPath.
         */
        private const val API_ATTACHMENT_THUMBNAIL = "/api/attachment/{0}?thumbnail=true"
        private const val API_ATTACHMENT = "/api/attachment/{0}"


    }
}

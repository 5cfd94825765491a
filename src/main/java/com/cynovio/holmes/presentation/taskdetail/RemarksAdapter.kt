/*
 * RecyclerView adapter listing remarks, each with a message, author, formatted timestamp and
 * optional attachment. Binding picks one attachment layout: none, an archive icon, or an image. An
 * image is decoded from a local file or downloaded with Glide using the session's base URL.
 * Callers append remarks through addRemark or addRemarksList, and each call refreshes the whole
 * list.
 */
package com.cynovio.holmes.presentation.taskdetail

import android.content.Context
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import com.bumptech.glide.Glide
import com.bumptech.glide.load.DecodeFormat
import com.cynovio.holmes.R
import com.cynovio.holmes.commons.logs.Logger
import com.cynovio.holmes.commons.ui.widget.ImageWithBottomOverlayView
import com.cynovio.holmes.data.source.SessionValuesDataSource
import com.cynovio.holmes.data.source.local.SessionLocalDataSource
import com.cynovio.holmes.model.repo.Remark
import com.cynovio.holmes.model.repo.TaskAttachment
import com.cynovio.holmes.util.FileUtil
import com.cynovio.holmes.util.NetworkUtil
import com.cynovio.holmes.util.TaskAttachmentUtil

import java.text.DateFormat

import org.apache.commons.lang3.StringUtils

class RemarksAdapter(private val context: Context) : RecyclerView.Adapter<RemarksAdapter.RemarksGroupViewHolder>() {

    /**
     * Owned by the adapter and only appended to; an index here is the adapter position.
     */
    private val remarks = mutableListOf<Remark>()
    /**
     * Supplies the base URL passed to NetworkUtil.formatUrl when downloading attachments.
     */
    private val sessionPreferences: SessionValuesDataSource = SessionLocalDataSource.getInstance(context)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RemarksGroupViewHolder {
        // attachToRoot is false because RecyclerView attaches the item view itself.
        val itemView = LayoutInflater.from(parent.context).inflate(R.layout.task_remark_item, parent, false)
        return RemarksGroupViewHolder(itemView)
    }

    override fun onBindViewHolder(holder: RemarksGroupViewHolder, position: Int) {
        val dateFormat = DateFormat.getInstance()
        val remark = remarks[position]
        val attachment = remark.attachment
        holder.message.text = remark.message
        // Null, empty or whitespace-only messages collapse the message view.
        holder.message.visibility = if (StringUtils.isBlank(remark.message)) View.GONE else View.VISIBLE
        holder.author.text = remark.author
        holder.timeStamp.text = dateFormat.format(remark.timestamp)

        // Holders are recycled, so images are cleared as well as hidden, so a previous row's
        // bitmap cannot reappear.
        if (attachment == null) {
            holder.archiveImageView.setImageBitmap(null)
            holder.remarkImageView!!.setImageBitmap(null)
            holder.archiveImageView.visibility = View.GONE
            holder.remarkImageView!!.visibility = View.GONE
            holder.statusContainer.visibility = View.GONE
            holder.locationStatus.visibility = View.GONE
            return
        }

        // Archives show only the archive icon; the image and location indicators are cleared or
        // hidden.
        if (attachment.isArchive) {
            holder.archiveImageView.visibility = View.VISIBLE
            holder.remarkImageView!!.setImageBitmap(null)
            holder.remarkImageView!!.visibility = View.GONE
            holder.statusContainer.visibility = View.GONE
            holder.locationStatus.visibility = View.GONE
        } else {
            holder.archiveImageView.visibility = View.GONE
            // The location indicator applies only to image attachments.
            if (attachment.isImage) {
                loadLocationStatus(attachment, holder)
            } else {
                holder.statusContainer.visibility = View.GONE
                holder.locationStatus.visibility = View.GONE
            }

            // Local files are decoded on the calling thread from mobileFileName, which must be
            // non-null here; remote ones load by attachment id.
            if (attachment.isLocalAttachment) {
                val fileName = attachment.mobileFileName
                val bitmap = FileUtil.getBitmap(fileName!!)
                holder.remarkImageView!!.setImageBitmap(bitmap)
            } else {
                downloadImage(holder.remarkImageView, attachment.id)
            }

            holder.remarkImageView!!.visibility = View.VISIBLE
        }
    }

    /**
     * Skips loading when the view is null but still logs the id. baseUrl and attachmentId must be
     * non-null or !! throws. Glide center-crops to 500 by 250 and decodes ARGB_8888 without
     * hardware bitmaps.
     */
    private fun downloadImage(remarkImageView: ImageView?, attachmentId: String?) {
        if (remarkImageView != null) {
            Glide.with(context)
                .load(NetworkUtil.formatUrl(sessionPreferences.baseUrl!!, API_ATTACHMENT, attachmentId!!))
                .override(500, 250).centerCrop().format(DecodeFormat.PREFER_ARGB_8888).disallowHardwareConfig().into(remarkImageView)
        }
        Logger.i(TAG, "Downloading remark attachment with id = " + attachmentId)
    }

    private fun loadLocationStatus(taskAttachment: TaskAttachment, holder: RemarksGroupViewHolder) {
        // The icon and its container share one visibility, shown only when TaskAttachmentUtil
        // reports a location for the attachment.
        val visibility = if (TaskAttachmentUtil.isAttachmentLocationAvailable(taskAttachment)) View.VISIBLE else View.GONE
        holder.locationStatus.visibility = visibility
        holder.statusContainer.visibility = visibility
    }

    override fun getItemCount(): Int {
        return remarks.size
    }

    fun addRemark(remark: Remark) {
        remarks.add(remark)
        // notifyDataSetChanged rebinds every row even though only one was appended.
        notifyDataSetChanged()
    }

    fun addRemarksList(remarks: Collection<Remark>) {
        this.remarks.addAll(remarks)
        notifyDataSetChanged()
    }

    inner class RemarksGroupViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        var author: TextView = view.findViewById(R.id.author)
        var message: TextView = view.findViewById(R.id.message)
        var timeStamp: TextView = view.findViewById(R.id.timeStamp)
        /**
         * Points at the inner ImageView of the overlay widget, not the widget itself.
         */
        var remarkImageView: ImageView? = view.findViewById<ImageWithBottomOverlayView>(R.id.remarksItem_image_with_bottom_overlay_view).imageView
        var archiveImageView: ImageView = view.findViewById(R.id.field_archive_value)
        var locationStatus: ImageView = view.findViewById(R.id.location_status)
        var statusContainer: ViewGroup = view.findViewById(R.id.status_container)

    }

    companion object {

        val TAG = RemarksAdapter::class.java.name
        /**
         * Path template whose {0} placeholder takes the attachment id.
         */
        private val API_ATTACHMENT = "/api/attachment/{0}"
    }
}

/*
 * Shows one titled group of notifications as a section of a sectioned RecyclerView, under a header
 * that collapses and expands the group. A header tap flips the expanded flag, so the item count
 * drops to zero or returns, swaps the chevron icon and asks the presenter to refresh the UI. Each
 * item row forwards its tap to the presenter and shows the message, a date and an optional status
 * badge. The date format is chosen by comparing the section title with the group-name strings.
 */
package com.cynovio.holmes.presentation.notification

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import com.cynovio.holmes.R
import com.cynovio.holmes.commons.ui.util.ActivityUtils
import com.cynovio.holmes.model.repo.Notification
import com.cynovio.holmes.util.ColorUtil
import com.cynovio.holmes.util.DateTimeUtil

import io.github.luizgrp.sectionedrecyclerviewadapter.StatelessSection

import java.util.Date

import org.apache.commons.lang3.StringUtils

class NotificationListAdapter(private val title: String,
                              val notificationList: MutableList<Notification>,
                              private val context: Context,
                              var presenter: NotificationContract.Presenter) : StatelessSection(
    R.layout.layout_tasklist_grouping_header,
    R.layout.list_item_notification) {

  /**
   * Shared by the header click and the item count; it starts true, so every group shows its rows
   * at first.
   */
  private var expanded = true

  override fun getContentItemsTotal(): Int {
    // While collapsed the section reports no items, so only the header is drawn; for example, five
    // notifications collapsed give 0.
    return if (expanded) notificationList.size else 0
  }

  override fun getItemViewHolder(view: View?): RecyclerView.ViewHolder {
    return ViewHolder(view, context)
  }

  override fun onBindItemViewHolder(holder: RecyclerView.ViewHolder?, position: Int) {

    // The cast relies on the holder having been built by getItemViewHolder; any other holder type
    // throws ClassCastException.
    val notificationViewHolder = holder as ViewHolder

    val notification = notificationList[position]

    // The listener is set again on every bind, so a recycled row acts on the notification now
    // bound to it and not on the one it first showed.
    notificationViewHolder.touch_area?.setOnClickListener {
      presenter.addOnClickAction(notification)
    }

    prepareViewStandardFields(notificationViewHolder, notification)
  }

  /**
   * itemView!! throws on a null view, while the lookups below use safe calls, so a missing id
   * leaves that field null.
   */
  inner class ViewHolder(itemView: View?, context: Context) : RecyclerView.ViewHolder(itemView!!) {

    internal var touch_area: LinearLayout? = itemView?.findViewById(R.id.layout_notificationlist_item_touch_area)
    internal var message: TextView? = itemView?.findViewById(R.id.txt_notificationlist_message)
    internal var status : TextView? = itemView?.findViewById(R.id.task_task_status_badge)
    internal var sortDate: TextView? = itemView?.findViewById(R.id.txt_notificationlist_date_created)

    init {
      // The background color is set once, when the holder is created, not on each bind.
      touch_area?.setBackgroundColor(ActivityUtils.getColor(context, R.color.list_background_normal))
    }
  }

  override fun getHeaderViewHolder(view: View): RecyclerView.ViewHolder {
    return HeaderViewHolder(view)
  }

  override fun onBindHeaderViewHolder(holder: RecyclerView.ViewHolder?) {
    val headerHolder = holder as HeaderViewHolder?
    headerHolder!!.tvTitle.text = title
    headerHolder.rootView.setOnClickListener {
      expanded = !expanded
      headerHolder.imgArrow.setImageResource(
          if (expanded) R.drawable.ic_chevron_up_grey600_36dp else R.drawable.ic_chevron_down_grey600_36dp)
      // Changing the flag does not redraw the list; the presenter passes the refresh on to the
      // fragment.
      presenter.updateStaleUI()
    }
  }

  inner class HeaderViewHolder(val rootView: View) : RecyclerView.ViewHolder(rootView) {
    val tvTitle: TextView = rootView.findViewById(R.id.tvTitle)
    val imgArrow: ImageView = rootView.findViewById(R.id.imgArrow)
  }

  private fun prepareViewStandardFields(viewHolder: NotificationListAdapter.ViewHolder,
                                        notification: Notification) {

    viewHolder.message?.text = notification.message
    viewHolder.sortDate?.text = getDisplayDateCreated(notification.dateCreated)

    // A null, empty or whitespace-only status, such as "  ", hides the badge.
    if(StringUtils.isNotBlank(notification.status)){
      viewHolder.status?.text = notification.status
      viewHolder.status?.setTextColor(Color.parseColor("#03ee5a"))
      // The badge background must be a GradientDrawable; its fill is the text color passed through
      // ColorUtil.applyColorTransparency.
      val backgroundShape = viewHolder.status?.background as GradientDrawable
      backgroundShape.setColor(ColorUtil.applyColorTransparency(Color.parseColor("#03ee5a")))
      viewHolder.status?.visibility = View.VISIBLE
    }else{
      // GONE takes no space and also clears a badge that a recycled row may still show.
      viewHolder.status?.visibility = View.GONE
    }
  }

  /**
   * A null date gives an empty string. The today group shows a 24-hour UTC time, the four week
   * groups show the day of month, and any other title shows month and day.
   */
  private fun getDisplayDateCreated(dateCreated: Date?): String {
    return when {
      dateCreated == null -> {
        ""
      }
      title == context.getString(R.string.task_group_today) -> {
        DateTimeUtil.TIME_FORMAT_UTC_24H.format(dateCreated)
      }
      title == context.getString(R.string.task_group_earlier_this_week) ||
          title == context.getString(R.string.task_group_last_week) ||
          title == context.getString(R.string.task_group_later_this_week) ||
          title == context.getString(R.string.task_group_next_week) -> {
        DateTimeUtil.DAY_OF_MONTH_FORMAT.format(dateCreated)
      }
      else -> DateTimeUtil.MONTH_AND_DAY_FORMAT.format(dateCreated)
    }
  }
}

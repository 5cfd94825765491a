/*
 * Shows the notifications the presenter hands in, grouped by day with GroupByDateUtility, one
 * section per group. The presenter is set through setPresenter before the views exist, started in
 * onStart and stopped in onStop. updateView rebuilds every section from scratch, while
 * updateStaleUI only redraws the current ones. Both return at once when the fragment is not added,
 * so callbacks that arrive after detach change nothing.
 */
package com.cynovio.holmes.presentation.notification

import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import com.cynovio.holmes.R
import com.cynovio.holmes.commons.util.collection.GroupByDateUtility
import com.cynovio.holmes.commons.util.collection.Transformer
import com.cynovio.holmes.model.repo.Notification

import io.github.luizgrp.sectionedrecyclerviewadapter.SectionedRecyclerViewAdapter

import org.apache.commons.lang3.time.DateUtils

import java.util.Calendar
import java.util.Date

/**
 * Lists the notifications in one collapsible section per date group (today, this week ...).
 */
class NotificationFragment : Fragment(), NotificationContract.View {

    /**
     * Null until setPresenter runs; onStart and onStop then do nothing.
     */
    private var presenter: NotificationContract.Presenter? = null

    private var rootView: View? = null
    private var emptyView: View? = null
    private lateinit var recyclerView: RecyclerView
    private lateinit var sectionAdapter: SectionedRecyclerViewAdapter

    override fun setPresenter(presenter: NotificationContract.Presenter) {
        this.presenter = presenter
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // The inflated view is kept and reused when the view is created again, but the adapter and
        // list setup below are new each time.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_notification, container, false)
        }
        emptyView = rootView!!.findViewById(R.id.empty_list_indicator)
        sectionAdapter = SectionedRecyclerViewAdapter()
        recyclerView = rootView!!.findViewById(R.id.notification_list)
        recyclerView.layoutManager = LinearLayoutManager(context)
        recyclerView.adapter = sectionAdapter
        return rootView
    }

    override fun onStart() {
        super.onStart()
        // Loads the notifications once the views exist, as the presenter's callback fills them.
        presenter?.start()
    }

    override fun onStop() {
        super.onStop()
        presenter?.stop()
    }

    override fun updateView(notifications: MutableList<Notification>) {
        // requireContext below throws when the fragment is not attached, so late results stop
        // here.
        if (!isAdded) {
            return
        }
        // Sections are rebuilt on every update, so repeated loads never duplicate them.
        sectionAdapter.removeAllSections()
        recyclerView.adapter = sectionAdapter
        emptyView?.visibility = if (notifications.isEmpty()) View.VISIBLE else View.GONE

        // The not-set name keeps its default, so notifications without dateCreated land in a
        // section titled "Not set".
        val groupByDateUtil = GroupByDateUtility<Notification>()
                .setEarlierThisMonthGroupName(requireContext().getString(R.string.task_group_earlier_this_month))
                .setTodayGroupName(requireContext().getString(R.string.task_group_today))
                .setNextWeekGroupName(requireContext().getString(R.string.task_group_next_week))
                .setEarlierThisWeekGroupName(requireContext().getString(R.string.task_group_earlier_this_week))
                .setLastWeekGroupName(requireContext().getString(R.string.task_group_last_week))
                .setLaterThisMonthGroupName(requireContext().getString(R.string.task_group_later_this_month))
                .setLaterThisWeekGroupName(requireContext().getString(R.string.task_group_later_this_week))
        // Sections follow the order of the given list, so the presenter's ordering decides which
        // section comes first.
        val groupedNotifications = groupByDateUtil.groupByDate(notifications,
                object : Transformer<Date, Notification> {
                    // Every time on one day gives the same key, so the day decides the group.
                    override fun transform(objectToTransform: Notification): Date? {
                        return if (objectToTransform.dateCreated != null)
                            DateUtils.truncate(objectToTransform.dateCreated, Calendar.DAY_OF_MONTH)
                        else
                            null
                    }
                })

        for ((key, value) in groupedNotifications) {
            // Example: the default "Not_set" and a month group "March_2024" become "Not set" and
            // "March 2024"; resource names are changed the same way.
            val sectionName = key.replace("_", " ")
            // Each section gets its own list copy; presenter!! requires setPresenter to have run
            // before any update.
            sectionAdapter.addSection(sectionName, NotificationListAdapter(sectionName, value.toMutableList(),
                    requireContext(), presenter!!))
        }
        sectionAdapter.notifyDataSetChanged()
    }

    override fun updateStaleUI() {
        if (!isAdded) {
            return
        }
        // Only redraws; the sections and their items stay as they are.
        sectionAdapter.notifyDataSetChanged()
    }
}

/*
 * Supplies one collapsible block of a sectioned RecyclerView: a header row with the title and one
 * row per service type in the list. Tapping the header flips the expanded flag, which makes the
 * section report either zero items or all of them, then asks the shared adapter to rebind. Tapping
 * an item passes its service type to the fragment's onSelectServiceType.
 */
package com.cynovio.holmes.presentation.servicetype

import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import com.cynovio.holmes.R
import com.cynovio.holmes.presentation.servicetype.model.ServiceTypeViewModel

import io.github.luizgrp.sectionedrecyclerviewadapter.SectionedRecyclerViewAdapter
import io.github.luizgrp.sectionedrecyclerviewadapter.StatelessSection

class ServiceTypeSection(
    private val serviceTypeFragment: ServiceTypeFragment,
    private val sectionAdapter: SectionedRecyclerViewAdapter,
    private val title: String,
    private val list: List<ServiceTypeViewModel>
) : StatelessSection(R.layout.section_list_service_type_header, R.layout.section_list_service_type_item) {

    /**
     * Starts expanded, so every item shows until the header is first tapped.
     */
    private var expanded = true

    /**
     * The adapter uses this count to lay out rows. A list of 5 yields 5 rows when expanded and 0
     * when collapsed, which hides the items without changing the list.
     */
    override fun getContentItemsTotal(): Int = if (expanded) list.size else 0

    override fun getItemViewHolder(view: View): RecyclerView.ViewHolder = ItemViewHolder(view)

    override fun onBindHeaderViewHolder(holder: RecyclerView.ViewHolder?) {
        val headerHolder = holder as HeaderViewHolder?

        headerHolder!!.tvTitle.text = title

        // The listener is set on every bind, replacing any earlier one on a reused view.
        headerHolder.rootView.setOnClickListener {
            expanded = !expanded
            headerHolder.imgArrow.setImageResource(if (expanded) R.drawable.ic_chevron_up_grey600_36dp
            else R.drawable.ic_chevron_down_grey600_36dp)
            // Notifies the whole adapter rather than this section's range, so every section
            // rebinds.
            sectionAdapter.notifyDataSetChanged()

        }
    }

    override fun onBindItemViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val itemHolder = holder as ItemViewHolder
        // position counts within this section's items, not the whole adapter, so it indexes the
        // list directly.
        val serviceType = this.list[position]
        itemHolder.tvItem.text = serviceType.name

        itemHolder.rootView.setOnClickListener {
            serviceTypeFragment.onSelectServiceType(serviceType)
        }
    }

    override fun getHeaderViewHolder(view: View): RecyclerView.ViewHolder = HeaderViewHolder(view)

    /**
     * Looks up its child views once, when the holder is created, so binding only sets their
     * contents.
     */
    private inner class HeaderViewHolder(inflatedView: View) : RecyclerView.ViewHolder(inflatedView) {
        val rootView = inflatedView
        val tvTitle: TextView = inflatedView.findViewById(R.id.tvTitle)
        val imgArrow: ImageView = inflatedView.findViewById(R.id.imgArrow)
    }

    private inner class ItemViewHolder(inflatedView: View) : RecyclerView.ViewHolder(inflatedView) {
        val rootView = inflatedView
        val tvItem: TextView = inflatedView.findViewById(R.id.tvItem)
    }
}

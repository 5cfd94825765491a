/*
 * Lists service types in sections, one per service group, inside a RecyclerView backed by a
 * SectionedRecyclerViewAdapter. onCreateView builds the list and starts the presenter, and
 * updateView then adds the sections. Each ServiceTypeSection gets this fragment, so a tapped type
 * comes back through onSelectServiceType to the presenter. The up button is forwarded to the
 * presenter's onHomeClicked.
 */
package com.cynovio.holmes.presentation.servicetype

import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup

import com.cynovio.holmes.R
import com.cynovio.holmes.presentation.BaseFragment
import com.cynovio.holmes.presentation.DividerItemDecoration
import com.cynovio.holmes.presentation.servicetype.model.ServiceGroupViewModel
import com.cynovio.holmes.presentation.servicetype.model.ServiceTypeViewModel

import io.github.luizgrp.sectionedrecyclerviewadapter.SectionedRecyclerViewAdapter

class ServiceTypeFragment: BaseFragment(), ServiceTypeContract.View {

    override var presenter: ServiceTypeContract.Presenter? = null
    internal lateinit var sectionAdapter: SectionedRecyclerViewAdapter
    private var rootView: View? = null

    companion object {
        fun createFragment(): ServiceTypeFragment {
            return ServiceTypeFragment()
        }
        /**
         * The id the framework gives to the action bar home or up item.
         */
        val ID_UP_BUTTON = android.R.id.home
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setHasOptionsMenu(true)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // The inflated view is kept across view recreation, but the adapter below is rebuilt each
        // time. Sections only appear again once updateView runs after that.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_list_service_type, container, false)
        }

        sectionAdapter = SectionedRecyclerViewAdapter()

        val recyclerView = rootView!!.findViewById<RecyclerView>(R.id.recyclerview)
        recyclerView.layoutManager = LinearLayoutManager(context)
        val decoration: RecyclerView.ItemDecoration? = context?.let {
            DividerItemDecoration(it, LinearLayoutManager.VERTICAL)
        }
        // The decoration is null when the fragment has no context, and the `!!` then throws.
        recyclerView.addItemDecoration(decoration!!)
        recyclerView.adapter = sectionAdapter
        // With no presenter attached yet this does nothing, and no sections get loaded.
        presenter?.start()
        return rootView
    }

    override fun updateView(serviceGroups: List<ServiceGroupViewModel>) {
        for (serviceGroup in serviceGroups) {
            // Each call appends sections and never removes earlier ones, so calling it twice shows
            // every group twice. Header names are upper-cased, and a null group name throws.
            sectionAdapter.addSection(ServiceTypeSection(this, sectionAdapter,serviceGroup.name!!.toUpperCase(), serviceGroup.serviceTypes))
        }
        sectionAdapter.notifyDataSetChanged()
    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        if (item!!.itemId == ID_UP_BUTTON) {
            presenter?.onHomeClicked()
            return true
        }
        // Every menu item is reported as handled, not only the up button.
        return true
    }

    fun onSelectServiceType(serviceType: ServiceTypeViewModel) {
        presenter?.onSelectServiceType(serviceType)
    }
}

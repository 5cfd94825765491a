/*
 * Spinner adapter for service group filter items. The closed spinner shows only an item's prefix,
 * while each dropdown row shows the prefix and the service group name. The adapter also creates a
 * selection listener over the same item list; that listener maps a selected position back to its
 * item and forwards it to a callback registered later. Callers must attach onItemSelectedListener
 * to the spinner and set its callbacks themselves. Row views are inflated only when no recycled
 * view is passed in, so recycled rows just get new text.
 */
package com.cynovio.holmes.presentation.tasklist

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.TextView

import com.cynovio.holmes.R
import com.cynovio.holmes.commons.util.function.Consumer
import com.cynovio.holmes.presentation.tasklist.domain.TaskListFiltersViewModel

class ServiceGroupFilterAdapter(context: Context, resource: Int, items: List<TaskListFiltersViewModel>) : ArrayAdapter<TaskListFiltersViewModel>(context, resource, items) {
    val onItemSelectedListener: ServiceGroupFilterSelectedListener

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        var convertView = convertView
        if (convertView == null) {
            convertView = View.inflate(context, R.layout.item_tasklist_service_group_spinner, null)
        }
        val item = getItem(position)
        if (item != null) {
            (convertView as TextView).text = item.prefix
        }
        return convertView!!
    }

    override fun getDropDownView(position: Int, convertView: View?, parent: ViewGroup): View {
        var convertView = convertView
        if (convertView == null) {
            convertView = View.inflate(context, R.layout.item_tasklist_service_group_dropdown, null)
        }
        // Both ids must exist in the dropdown layout; a missing view makes the non-null cast
        // throw.
        val tvPrefix = convertView!!.findViewById(R.id.item_service_group_prefix) as TextView
        val tvServiceGroup = convertView.findViewById(R.id.item_service_group) as TextView
        val item = getItem(position)
        if (item != null) {
            tvPrefix.text = item.prefix
            tvServiceGroup.text = item.serviceGroup
        }
        return convertView
    }

    /**
     * Hands the listener the same list the adapter was given, so a spinner position indexes the
     * same item in both.
     */
    init {
        this.onItemSelectedListener = ServiceGroupFilterSelectedListener(items)
    }


    class ServiceGroupFilterSelectedListener(private val items: List<TaskListFiltersViewModel>) : AdapterView.OnItemSelectedListener {
        private var onItemSelectedCallback: Consumer<TaskListFiltersViewModel>? = null
        private var onNothingSelectedCallback: Runnable? = null

        /**
         * Does nothing while no callback is set; otherwise the position is used directly as an
         * index into items.
         */
        override fun onItemSelected(parent: AdapterView<*>, view: View?, position: Int, l: Long) {
            if (onItemSelectedCallback != null) {
                onItemSelectedCallback!!.accept(items[position])
            }
        }

        /**
         * Runs the registered Runnable when the spinner reports that no item is selected, and does
         * nothing if none is registered.
         */
        override fun onNothingSelected(parent: AdapterView<*>) {
            if (onNothingSelectedCallback != null) {
                onNothingSelectedCallback!!.run()
            }
        }

        /**
         * Replaces any earlier callback, since only one is held at a time.
         */
        fun setOnItemSelectedCallback(onItemSelectedCallback: Consumer<TaskListFiltersViewModel>) {
            this.onItemSelectedCallback = onItemSelectedCallback
        }

        fun setOnNothingSelectedCallback(onNothingSelectedCallback: Runnable) {
            this.onNothingSelectedCallback = onNothingSelectedCallback
        }
    }

}

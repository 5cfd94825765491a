package com.cynovio.holmes.widget.listener

import android.view.View
import android.widget.AdapterView

/**
 * The ItemSelectedListener class provides callback methods for handling selection events.
 *
 */
class ItemSelectedListener(private val callback: ItemChangeCallback) : AdapterView.OnItemSelectedListener {

    /**
     * Forwards only the position; parent, view and id are dropped.
     */
    override fun onItemSelected(parent: AdapterView<*>, view: View?, position: Int, id: Long) {
        callback.setValue(position)
    }

    // nothing to do when the selection disappears
    override fun onNothingSelected(adapterView: AdapterView<*>) {

    }
}

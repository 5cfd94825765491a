/*
 * Shows each reference-data entry as one row and forwards a tapped row to the presenter. A row's
 * text is the value, followed by its hints in parentheses when there are any.
 */
package com.cynovio.holmes.presentation.refdatasearch

import android.support.v7.widget.RecyclerView
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout
import android.widget.TextView

import com.cynovio.holmes.R
import com.cynovio.holmes.commons.ui.model.ValueHint
import com.drew.lang.StringUtil

/**
 * Takes the concrete presenter rather than the contract type, because onRefDataResultSelected is
 * not part of RefDataSearchContract.Presenter.
 */
class RefDataSearchAdapter(val refDataValues: List<ValueHint>,
                           private val presenter: RefDataSearchPresenter)
    : RecyclerView.Adapter<RefDataSearchAdapter.ViewHolder>() {

    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        var refDataValue: TextView = view.findViewById(R.id.ref_data_value)
        val refDataValueResultLayout: RelativeLayout = view.findViewById(R.id.layout_ref_data_search_result)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context)
                .inflate(R.layout.list_ref_data_search_result, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {

        val hints: String
        // Null hints become an empty string, so such rows show only the value.
        if ( refDataValues.get(position).hints != null ) {
            hints = StringUtil.join(refDataValues.get(position).hints!!, ", ")
        } else {
            hints = ""
        }

        // For example, value "Paris" with hints ["FR", "EU"] is shown as "Paris (FR, EU)", and
        // with empty hints it is just "Paris".
        val value = if (TextUtils.isEmpty(hints)) {
            refDataValues.get(position).value
        } else {
            String.format("%s (%s)", refDataValues.get(position).value, hints)
        }

        holder.refDataValue.text = value
        // The listener is on the whole result layout, so a tap anywhere in the row selects that
        // entry. The presenter passes the selection on to the navigator.
        holder.refDataValueResultLayout.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                presenter.onRefDataResultSelected(refDataValues[position])
            }
        })
    }

    override fun getItemCount(): Int = refDataValues.size

}

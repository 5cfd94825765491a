package com.cynovio.holmes.commons.ui.widget.util

import android.content.Context
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.Filter
import android.widget.Filterable
import android.widget.LinearLayout
import android.widget.TextView

import com.cynovio.holmes.commons.broadcast.event.EventBusFactory
import com.cynovio.holmes.commons.deferred.TaskQueue
import com.cynovio.holmes.commons.ui.R
import com.cynovio.holmes.commons.ui.model.ValueHint
import com.cynovio.holmes.commons.ui.widget.util.action.ActionItemClickListener

/**
 * An adapter class that holds the list of result to display for the typed query along with the context label and an
 * optional field id.
 *
 * @param context the current context displayed
 * @param clickListener the click listener to handle Action item click
 * @param filter the auto complete filter called on RefData field
 * @param label optional label related to the selected value (mostly used "for each" context label)
 */
class SearchAutoCompleteAdapter(
        private val context: Context,
        private val clickListener: ActionItemClickListener,
        private val filter: Filter,
        private val label: String? = null
): BaseAdapter(), Filterable {

    /**
     * VIEW_TYPE_LABEL marks value rows and VIEW_TYPE_RESULT marks the single footer row after
     * them.
     */
    private val VIEW_TYPE_DO_NOT_RENDER = -1
    private var VIEW_TYPE_RESULT = 0
    private val VIEW_TYPE_LABEL = 1
    /**
     * addAll keeps the caller's list itself, so clear() also empties that list.
     */
    private var resultList: MutableList<ValueHint> = ArrayList()

    var templateFieldId: String? = null
    /**
     * 0 counts as unknown, and the footer then still offers to load more.
     */
    var totalResult = 0L

    /**
     *
     * @param context the current context displayed
     * @param clickListener the click listener to handle Action item click
     * @param filter the auto complete filter called on RefData field
     * @param templateFieldId the current template field id
     * @param label optional label related to the selected value (mostly used "for each" context label)
     */
    constructor(
            context: Context,
            clickListener: ActionItemClickListener,
            filter: Filter,
            templateFieldId: String,
            label: String
    ) : this(context, clickListener, filter, label) {
        this.templateFieldId = templateFieldId
    }

    /**
     * One extra row for the load-more footer, so an empty result list still has a count of 1.
     */
    override fun getCount(): Int = resultList.size + 1

    /**
     * The footer position has no list entry and gets null instead of an exception.
     */
    override fun getItem(index: Int): ValueHint? = try {
        resultList[index]
    } catch (outOfBoundsException: IndexOutOfBoundsException) {
        null
    }

    override fun getItemId(position: Int): Long = position.toLong()

    override fun getItemViewType(position: Int) = when {
        position < count - 1 -> VIEW_TYPE_LABEL
        position == count - 1 -> VIEW_TYPE_RESULT
        else -> VIEW_TYPE_DO_NOT_RENDER
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        var view = convertView
        val inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater

        if (VIEW_TYPE_LABEL == getItemViewType(position)) {
            // A recycled view of the other type can't be reused
            if (view?.tag is ResultViewHolder) {
                view = null
            }
            val choicesViewHolder: ChoicesViewHolder
            if (view == null) {
                view = inflater.inflate(R.layout.simple_dropdown_item_2line, parent, false)
                choicesViewHolder = ChoicesViewHolder()
                view?.tag = choicesViewHolder
                choicesViewHolder.value = view?.findViewById(R.id.text_value) as TextView?
                choicesViewHolder.hint = view?.findViewById(R.id.text_hint) as TextView?
            } else {
                choicesViewHolder = view.tag as ChoicesViewHolder
            }

            val item = getItem(position)
            item?.let {
                choicesViewHolder.value?.text = item.value
                choicesViewHolder.hint?.text = getHint(item)
                // The listener is replaced on every bind, so a recycled row reports its current
                // item.
                view?.setOnTouchListener(ViewOnTouchListener(item.id, item.value))
            }
        } else if (VIEW_TYPE_RESULT == getItemViewType(position)) {
            // A recycled view of the other type can't be reused
            if (view?.tag is ChoicesViewHolder) {
                view = null
            }
            val loadingMoreResult: ResultViewHolder
            if (view == null) {
                loadingMoreResult = ResultViewHolder()
                view = inflater.inflate(R.layout.result_item, parent, false)
                view?.tag = loadingMoreResult
                loadingMoreResult.loadMoreResult = view.findViewById(R.id.text_load_more_results) as TextView
                loadingMoreResult.resultItem = view.findViewById(R.id.result_item) as LinearLayout
            } else {
                loadingMoreResult = view.tag as ResultViewHolder
            }

            // Load more is offered when the total is unknown or above MAX_RESULTS (5).
            if (totalResult == 0L || totalResult > DelayAutoCompleteTextView.MAX_RESULTS) {
                loadingMoreResult.loadMoreResult?.visibility = View.VISIBLE
                loadingMoreResult.resultItem?.setOnClickListener {
                    // The field id and label let subscribers tell which field wants more results.
                    EventBusFactory.getInstance().eventBus.post(RefDataLoadMoreEvent(templateFieldId, label))
                }
            } else {
                loadingMoreResult.loadMoreResult?.visibility = View.GONE
                loadingMoreResult.resultItem?.setOnClickListener(null)
            }
        }

        // An empty View is returned when no branch produced one.
        return view ?: View(context)
    }

    override fun getFilter() = filter

    /**
     * Hints are joined with a comma and no space. For example, ["a", "b"] gives "a,b", and null
     * hints give "".
     */
    private fun getHint(valueHint: ValueHint): String {
        val hintStringBuilder = StringBuilder()
        val hints = valueHint.hints
        if (hints != null) {
            for (hint in hints) {
                if (hintStringBuilder.toString().isNotEmpty()) {
                    hintStringBuilder.append(",")
                }
                hintStringBuilder.append(hint)
            }
        }
        return hintStringBuilder.toString()
    }

    /**
     * Replaces rather than appends, and does not call notifyDataSetChanged.
     */
    fun addAll(values: MutableList<ValueHint>) {
        resultList = values
    }

    fun clear() {
        TaskQueue.main {
            // Resetting the total makes the footer offer load more again.
            totalResult = 0
            resultList.clear()
            notifyDataSetChanged()
        }
    }

    class ResultViewHolder {
        var loadMoreResult: TextView? = null
        var resultItem: LinearLayout? = null
    }

    class ChoicesViewHolder {
        var value: TextView? = null
        var hint: TextView? = null
    }

    inner class ViewOnTouchListener(
            var valueId: String,
            var value: String
    ): View.OnTouchListener {

        override fun onTouch(v: View, event: MotionEvent): Boolean {
            if (MotionEvent.ACTION_UP == event.action) {
                clickListener.onItemValueClick(valueId, value)
            }
            // Returning true consumes every event, so the row's own click handling never runs.
            // Selection is reported only on ACTION_UP.
            return true
        }
    }
}

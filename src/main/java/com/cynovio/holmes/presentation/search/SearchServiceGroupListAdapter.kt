/*
 * Shows service groups as rows with a flip avatar, where flipping a row to checked makes that
 * group the one active filter, and flipping the selected row back clears it. A checked flip goes
 * to both the task list presenter and the search activity, and the group's name is stored in
 * currentlySelectedServiceGroup. The two public unselect methods set a flag and rebind every row.
 * During that rebind, any flipped row whose name differs from the stored selection is flipped
 * back. Holders are never recycled, so each row's flip state stays with its own holder.
 */
package com.cynovio.holmes.presentation.search

import android.graphics.Color
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import com.cynovio.holmes.R
import com.cynovio.holmes.commons.ui.util.ActivityUtils
import com.cynovio.holmes.model.repo.ServiceGroup
import com.cynovio.holmes.presentation.LocationAwareApplication
import com.cynovio.holmes.presentation.tasklist.TaskListContract
import com.cynovio.holmes.util.ColorUtil

import eu.davidea.flipview.FlipView

class SearchServiceGroupListAdapter (
        private val taskListPresenter: TaskListContract.Presenter,
        private val searchActivity: SearchActivity): RecyclerView.Adapter<SearchServiceGroupListAdapter.ViewHolder>() {

    /**
     * Assigning a new list does not refresh the rows by itself; the caller has to notify the
     * adapter afterwards.
     */
    var serviceGroupList: List<ServiceGroup> = listOf()
    var unselectAllServiceGroup: Boolean = false
    var unselectUnselectedServiceGroup: Boolean = false
    /**
     * Selection is tracked by group name, and an empty string means no group is selected.
     */
    var currentlySelectedServiceGroup:String = ""


    override fun onCreateViewHolder(viewGroup: ViewGroup, i: Int): ViewHolder {

        // create a new view
        val v = LayoutInflater.from(LocationAwareApplication.context)
                .inflate(R.layout.list_item_servicegroup_search, viewGroup, false)

        return ViewHolder(v)
    }

    /**
     * The flag makes every rebind in onBindViewHolder flip back each flipped row whose name
     * differs from the current selection.
     */
    fun unSelectOtherServiceGroup(){
        this.unselectUnselectedServiceGroup = true
        notifyDataSetChanged()
    }

    /**
     * Clearing the selection first means that, in the rebind, every flipped row with a non-empty
     * name fails the name match and is flipped back.
     */
    fun unSelectAllServiceGroup(){
        this.unselectAllServiceGroup = true
        currentlySelectedServiceGroup = ""
        notifyDataSetChanged()
    }

    override fun onBindViewHolder(recyclerViewHolder: ViewHolder, i: Int) {
        val serviceGroup = serviceGroupList[i]


        val colorCode = serviceGroup.backgroundColor
        // A null or blank colour code falls back to a colour derived from the group name.
        // Color.parseColor throws IllegalArgumentException on a string it cannot parse.
        val backgroundColor =  if ((colorCode == null) || (colorCode.isBlank())) ColorUtil.getColorBySeed(serviceGroup.name)
        else Color.parseColor(colorCode)

        recyclerViewHolder.serviceGroupName.setTextColor(Color.GRAY)
        recyclerViewHolder.serviceGroupName.text = serviceGroup.name
        recyclerViewHolder.avatarTextView.text = serviceGroup.taskNumberPrefix?.toUpperCase()
        recyclerViewHolder.avatarTextView.setTextColor(ActivityUtils.getColor(LocationAwareApplication.context, R.color.list_text_avatar))
        recyclerViewHolder.flipViewAvatar.setChildBackgroundColor(0, backgroundColor)

        // Without this, a recycled holder would carry another row's flipped state into this
        // position.
        recyclerViewHolder.setIsRecyclable(false)
        // Restores the checked look of the selected group on rebind without firing the flip
        // listener.
        if (currentlySelectedServiceGroup.isNotEmpty() && currentlySelectedServiceGroup == serviceGroup.name)
            recyclerViewHolder.flipViewAvatar.flipSilently(true)
        recyclerViewHolder.flipViewAvatar.setOnFlippingListener(object: FlipView.OnFlippingListener{
            override fun onFlipped(flipView: FlipView?, checked: Boolean) {
                // The `!!` throws if a checked group has a null name. Checking group B after A
                // simply overwrites the stored name with B.
                if(checked)
                {
                    taskListPresenter.onCheckedServiceGroupFilter(serviceGroup)
                    searchActivity.assignServiceGroup(serviceGroup.name)
                    currentlySelectedServiceGroup = serviceGroup.name!!
                }
                else{ //only clear the filter when the unflipped item is the selected group
                    if(currentlySelectedServiceGroup == serviceGroup.name)
                    {
                        taskListPresenter.onUncheckedServiceGroupFilter()
                        searchActivity.unassignServiceGroup()
                        currentlySelectedServiceGroup = ""
                    }
                }
            }
        })


                // Example: with "A" flipped and unSelectAllServiceGroup called, the selection is
                // "", "A" no longer matches, and its avatar flips back.
                if (unselectAllServiceGroup)
                {
                    if(currentlySelectedServiceGroup != serviceGroup.name)
                        if(recyclerViewHolder.flipViewAvatar.isFlipped)
                            recyclerViewHolder.flipViewAvatar.flip(false)
                }

                // Example: with "B" just checked while "A" is still flipped, "A" differs from the
                // selection "B" and flips back, leaving one checked row.
                if (unselectUnselectedServiceGroup)
                {
                    if(currentlySelectedServiceGroup != serviceGroup.name)
                        if(recyclerViewHolder.flipViewAvatar.isFlipped)
                            recyclerViewHolder.flipViewAvatar.flip(false)
                }

    }

    // Return the size of your dataset (invoked by the layout manager)
    override fun getItemCount(): Int {
        return serviceGroupList.size
    }

    // Provide a reference to the views for each data item
    // Complex data items may need more than one view per item, and
    // you provide access to all the views for a data item in a view holder
    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        internal lateinit var serviceGroupName: TextView
        internal lateinit var avatarTextView: TextView
        internal lateinit var flipViewAvatar: FlipView

        /**
         * The child views are looked up once per holder, so binding does no view searches.
         */
        init {
            serviceGroupName = itemView.findViewById(R.id.txt_service_group_name)
            avatarTextView = itemView.findViewById(R.id.txt_tasklist_item_avatar)
            flipViewAvatar = itemView.findViewById(R.id.flip_view_avatar)
        }
    }
}

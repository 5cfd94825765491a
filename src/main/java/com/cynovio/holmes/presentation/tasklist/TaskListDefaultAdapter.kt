/*
 * Renders one titled, collapsible group of task rows inside a sectioned RecyclerView, where each
 * row has a flippable avatar that drives multi-selection. Binding reads the presenter's shared
 * selected-id list to decide each row's flip state and highlight. A tap opens task detail, unless
 * some task is already selected; in that case the tap, like a long press, flips the avatar
 * instead. The flip listener reports check and uncheck to the presenter with an
 * ActionModeCallback, which builds the contextual menu from the task screen's supported actions
 * and routes item clicks back to the presenter. Ending the action mode posts an
 * ActionModeCancelEvent on the shared event bus, and every attached row handles it by clearing the
 * selection and flipping back.
 */
package com.cynovio.holmes.presentation.tasklist

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.support.v7.view.ActionMode
import android.support.v7.widget.RecyclerView
import android.text.TextUtils
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView

import com.cynovio.holmes.R
import com.cynovio.holmes.commons.broadcast.event.EventBusFactory
import com.cynovio.holmes.commons.logs.Logger
import com.cynovio.holmes.commons.ui.util.ActivityUtils
import com.cynovio.holmes.model.Action
import com.cynovio.holmes.model.TaskPriority
import com.cynovio.holmes.model.repo.TaskScreen
import com.cynovio.holmes.model.repo.TaskStatus
import com.cynovio.holmes.presentation.taskdetail.TaskDetailActivity
import com.cynovio.holmes.presentation.tasklist.domain.TaskListItemViewModel
import com.cynovio.holmes.presentation.tasklist.domain.TaskListTypeRule
import com.cynovio.holmes.presentation.tasklist.event.ActionModeCancelEvent
import com.cynovio.holmes.presentation.tasklist.event.TaskListTriggerActionModeEvent
import com.cynovio.holmes.service.TaskStatusService
import com.cynovio.holmes.util.ColorUtil
import com.cynovio.holmes.util.DateTimeUtil
import com.cynovio.holmes.util.TypeFaces
import com.google.common.eventbus.Subscribe

import eu.davidea.flipview.FlipView

import io.github.luizgrp.sectionedrecyclerviewadapter.StatelessSection

import java.util.Date

/**
 * Collapsible task list section.
 *
 *  Logic:
 * - click() show detail
 * - single selection, hold, mutliple selection, selection count indicated
 *
 */
class TaskListDefaultAdapter(private val title: String, val taskList: List<TaskListItemViewModel>, private val taskListTypeRule: TaskListTypeRule, private val context: Context, private val taskScreen: TaskScreen?, internal val taskListPresenter: TaskListContract.Presenter, private val totalTaskList: List<TaskListItemViewModel>) : StatelessSection(R.layout.layout_tasklist_grouping_header, R.layout.layout_tasklist_item) {

    /**
     * Status labels are resolved to TaskStatus objects through this service, built once per
     * adapter and configured with useCache().
     */
    private val taskStatusService: TaskStatusService = TaskStatusService().useCache()

    /**
     * When false, getContentItemsTotal reports 0, so only the header shows; sections start
     * expanded.
     */
    private var expanded = true

    /**
     * Resolved against totalTaskList rather than this section's taskList, so tasks selected in
     * other sections are included. Membership is by mobileTaskId, and the list is recomputed on
     * every read.
     */
    private val selectedTaskList: List<TaskListItemViewModel>
        get() = totalTaskList.filter { model -> taskListPresenter.getSelectedList().contains(model.mobileTaskId) }

    /**
     * Position is relative to this section's taskList. Listeners come first, then stub greying,
     * selection highlight and indicator icons, and initTaskInfo fills text and colors last.
     */
    override fun onBindItemViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val viewHolder = holder as ViewHolder
        val task = taskList!![position]

        // Click and long-click listeners are attached only when the type rule enables list clicks.
        if (taskListTypeRule.isListItemClickEnabled) {
            viewHolder.touch_area.setOnClickListener(object : View.OnClickListener {
                override fun onClick(view: View) {
                    // Any existing selection turns a tap into a selection toggle: performClick
                    // flips the avatar, and its flip listener updates the presenter. Detail opens
                    // only when nothing is selected.
                    if (taskListPresenter.getSelectedList().size > 0) {
                        viewHolder.flipViewAvatar.performClick()
                    } else {
                        if (taskScreen != null) {

                            // A non-blank value such as "#3366CC" is parsed. Null or blank falls
                            // back to a color seeded from serviceGroup, the same rule initTaskInfo
                            // uses, so the detail screen matches the avatar. Color.parseColor
                            // throws IllegalArgumentException on text it cannot parse.
                            val serviceGroupColor = task.serviceGroupBackgroundColor
                            val serviceGroupColorInt =
                                    if (serviceGroupColor!= null && !serviceGroupColor.isBlank()) {
                                        Color.parseColor(task.serviceGroupBackgroundColor)
                                    } else {
                                        ColorUtil.getColorBySeed(task.serviceGroup)
                                    }
                            TaskDetailActivity.startActivityFrom(context,
                                    task.mobileTaskId, task.taskNumber, serviceGroupColorInt)
                        } else {
                            Logger.e(TAG, "Cannot load task " + task.taskNumber + ". Task screen is null.")
                        }
                    }
                }
            })

            // A long press starts or toggles selection through the same flip path. Returning true
            // consumes the gesture, so no click follows it.
            viewHolder.touch_area.setOnLongClickListener(object : View.OnLongClickListener {
                override fun onLongClick(view: View): Boolean {
                    viewHolder.flipViewAvatar.performClick()
                    return true
                }
            })
        }

        // Show task number and display text in grey if task is stub
        if (task.isStub) {
            // A disabled view does not perform click or long-click, so stub rows cannot be opened
            // or selected by touch.
            viewHolder.touch_area.isEnabled = false
            viewHolder.taskNumber.setTextColor(Color.GRAY)
            viewHolder.displayText.setTextColor(Color.GRAY)
        } else {
            viewHolder.touch_area.isEnabled = true
            // Recycled holders may have been greyed for a stub, so the default colors captured in
            // ViewHolder init are reapplied here.
            viewHolder.taskNumber.setTextColor(taskNumberColor)
            viewHolder.displayText.setTextColor(taskIdentifierColor)
        }

        // flipSilently sets the avatar face without firing the flipping listener, so rebinding a
        // selected row does not report it to the presenter a second time.
        if (taskListPresenter.getSelectedList().contains(task.mobileTaskId)) {
            viewHolder.flipViewAvatar.flipSilently(true)
            viewHolder.touch_area.setBackgroundColor(ActivityUtils.getColor(context!!, R.color.theme_primary_light))
        } else {
            viewHolder.flipViewAvatar.flipSilently(false)
            viewHolder.touch_area.setBackgroundColor(ActivityUtils.getColor(context!!, R.color.list_background_normal))
        }

        viewHolder.missingFieldIcon.visibility = if (task.isValid) View.GONE else View.VISIBLE
        viewHolder.taskScheduledIcon.visibility = if (task.dispatchDate != null) View.VISIBLE else View.GONE
        // Priority is stored as an int and compared against the enum's intValue.
        viewHolder.highPriorityIcon.visibility = if (TaskPriority.HighPriority.intValue == task.priority) View.VISIBLE else View.GONE
        viewHolder.mapMarkerIcon.visibility = if (task.hasDispatchAddress) View.VISIBLE else View.GONE
        viewHolder.attachmentIcon.visibility = if (task.hasAttachment) View.VISIBLE else View.GONE

        initTaskInfo(viewHolder, task)
    }

    /**
     * Collapsing hides rows by reporting zero items. taskList itself is left unchanged.
     */
    override fun getContentItemsTotal(): Int {
        return if (expanded) taskList!!.size else 0
    }

    override fun getHeaderViewHolder(view: View): RecyclerView.ViewHolder {
        return HeaderViewHolder(view)
    }

    override fun onBindHeaderViewHolder(holder: RecyclerView.ViewHolder?) {
        // A null holder fails here, before any view is touched.
        val headerHolder = holder as HeaderViewHolder?
        if(headerHolder == null) throw NullPointerException()
        headerHolder!!.tvTitle.text = title

        headerHolder.rootView.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                // Flipping expanded changes what getContentItemsTotal returns. The arrow is
                // updated to match, then the presenter's updateStaleUI is called.
                expanded = !expanded
                headerHolder.imgArrow.setImageResource(
                        if (expanded)
                            R.drawable.ic_chevron_up_grey600_36dp
                        else
                            R.drawable.ic_chevron_down_grey600_36dp
                )
                taskListPresenter.updateStaleUI()
            }
        })
    }

    override fun getItemViewHolder(view: View): RecyclerView.ViewHolder {
        // Context is passed in so the holder's init can load the icon typeface.
        return ViewHolder(view, context)
    }

    /**
     * Holds the header's title text and the expand/collapse arrow image.
     */
    internal inner class HeaderViewHolder(val rootView: View) : RecyclerView.ViewHolder(rootView) {
        val tvTitle: TextView = rootView.findViewById(R.id.tvTitle)
        val imgArrow: ImageView = rootView.findViewById(R.id.imgArrow)
    }

    /**
     * An inner class, so it reads the adapter's taskList and presenter directly. Each instance
     * owns its own ActionModeCallback.
     */
    internal inner class ViewHolder(itemView: View, context: Context) : RecyclerView.ViewHolder(itemView) {
        internal var touch_area: LinearLayout = itemView.findViewById(R.id.layout_tasklist_item_touch_area)
        internal var flipViewAvatar: FlipView = itemView.findViewById(R.id.flip_view_avatar)
        internal var avatarTextView: TextView = itemView.findViewById(R.id.txt_tasklist_item_avatar)
        internal var taskNumber: TextView = itemView.findViewById(R.id.txt_tasklist_task_number)
        internal var sortDate: TextView = itemView.findViewById(R.id.txt_tasklist_task_date_assigned)
        internal var displayText: TextView = itemView.findViewById(R.id.txt_tasklist_task_display_text)
        internal var taskStatus: TextView = itemView.findViewById(R.id.task_task_status_badge)
        internal var progressIcon: ProgressBar = itemView.findViewById(R.id.progress_bar_tasklist)
        internal var missingFieldIcon: TextView = itemView.findViewById(R.id.txt_all_taskMissingFieldIcon)
        internal var taskScheduledIcon: TextView = itemView.findViewById(R.id.txt_all_taskScheduledIcon)
        internal var highPriorityIcon: TextView = itemView.findViewById(R.id.txt_all_taskPriorityIcon)
        internal var mapMarkerIcon: TextView = itemView.findViewById(R.id.map_marker_icon)
        internal var attachmentIcon: TextView = itemView.findViewById(R.id.task_attachment_indicator)

        init {
            // The indicator TextViews render their glyphs through the FontAwesome typeface.
            missingFieldIcon.typeface = TypeFaces.getFontAwesome(context!!)
            taskScheduledIcon.typeface = TypeFaces.getFontAwesome(context)
            highPriorityIcon.typeface = TypeFaces.getFontAwesome(context)
            mapMarkerIcon.typeface = TypeFaces.getFontAwesome(context)
            attachmentIcon.typeface = TypeFaces.getFontAwesome(context)

            // Get default color
            taskIdentifierColor = displayText.currentTextColor
            // Both colors are stored in the companion object, so the defaults from the most
            // recently created holder are shared by every adapter instance.
            taskNumberColor = taskNumber.currentTextColor

            // Every ViewHolder subscribes while attached so that one ActionModeCancelEvent resets
            // all visible rows.
            itemView.addOnAttachStateChangeListener(object : View.OnAttachStateChangeListener {
                override fun onViewAttachedToWindow(v: View) {
                    EventBusFactory.getInstance()
                            .getEventBus()
                            .register(this@ViewHolder)
                }

                override fun onViewDetachedFromWindow(v: View) {
                    EventBusFactory.getInstance()
                            .getEventBus()
                            .unregister(this@ViewHolder)
                }
            })

            // This same callback object goes to the presenter on every check or uncheck from this
            // row.
            val callback = ActionModeCallback()

            flipViewAvatar.setOnFlippingListener(object : FlipView.OnFlippingListener {
                override fun onFlipped(view: FlipView, checked: Boolean) {
                    // The row's task is found by matching the displayed task number against
                    // taskList, and the first match wins. If nothing matches, the presenter is not
                    // called, but the background still changes.
                    if (checked) {
                        taskList!!
                                .firstOrNull { TextUtils.equals(taskNumber.text.toString(), it.taskNumber) }
                                ?.let {
                                    taskListPresenter.onCheckedTask(it, callback, true)
                                }
                        touch_area.setBackgroundColor(ActivityUtils.getColor(context!!, R.color.theme_primary_light))
                    } else {
                        taskList!!
                                .firstOrNull { TextUtils.equals(taskNumber.text.toString(), it.taskNumber) }
                                ?.let {
                                    taskListPresenter.onUncheckedTask(it, callback, false)
                                }
                        touch_area.setBackgroundColor(ActivityUtils.getColor(context!!, R.color.list_background_normal))
                    }
                }
            })
        }

        /**
         * Guava EventBus delivers this to every holder currently registered, that is, every
         * attached row. Each one clears the same shared selection list, so repeated clears are
         * harmless.
         */
        @Subscribe
        fun handleCancelActionMode(event: ActionModeCancelEvent) {
            taskListPresenter.getSelectedList().clear()
            // flip (unlike flipSilently) animates the avatar back to its unchecked face.
            flipViewAvatar.flip(false)
        }
    }

    /**
     * The avatar text is the first two characters of the prefix, or one if the prefix has length
     * 1, upper-cased: for example "abc" becomes "AB" and "q" becomes "Q".
     */
    private fun initTaskInfo(viewHolder: ViewHolder, task: TaskListItemViewModel) {
        val endIndex = if (task.taskNumberPrefix.length > 1) 2 else 1
        val avatarText = task.taskNumberPrefix.substring(0, endIndex)

        val serviceGroupBackgroundColor = task.serviceGroupBackgroundColor
        val serviceGroupColor =
                if (serviceGroupBackgroundColor != null && !serviceGroupBackgroundColor.isBlank()) {
                    Color.parseColor(serviceGroupBackgroundColor)
                } else {
                    ColorUtil.getColorBySeed(task.serviceGroup)
                }

        viewHolder.avatarTextView.text = avatarText.toUpperCase()
        viewHolder.avatarTextView.setTextColor(ActivityUtils.getColor(context!!, R.color.list_text_avatar))

        // Both faces of the flip view get the same service-group color, so flipping changes only
        // the content shown.
        viewHolder.flipViewAvatar.setChildBackgroundColor(0, serviceGroupColor)
        viewHolder.flipViewAvatar.setChildBackgroundColor(1, serviceGroupColor)

        viewHolder.taskNumber.text = task.taskNumber
        viewHolder.sortDate.text = getDisplaySortDate(task.sortDate)

        val displayText = task.displayText
        viewHolder.displayText.text = displayText
        viewHolder.displayText.visibility = if (TextUtils.isEmpty(displayText)) View.GONE else View.VISIBLE

        // The status may be null for an unknown label; the badge text and background then both
        // fall back to grey.
        val status = getTaskStatus(task.taskStatus)
        viewHolder.taskStatus.text = task.taskStatus
        viewHolder.taskStatus.setTextColor(if (status?.color == null) Color.GRAY else Color.parseColor(status.color))
        // This only hides the badge; nothing in this method sets it visible again.
        if (!taskListTypeRule.isStatusBadgeVisible) {
            viewHolder.taskStatus.visibility = View.GONE
        }

        // Disabling the FlipView is the only step here that depends on isFlipImageEnabled.
        if (taskListTypeRule.isFlipImageEnabled == false) {
            viewHolder.flipViewAvatar.isEnabled = false
        }

        if (task.isPendingSubmit == true) {
            viewHolder.progressIcon.visibility = View.VISIBLE
        } else {
            viewHolder.progressIcon.visibility = View.GONE
        }

        // The cast requires the badge layout to use a GradientDrawable background; any other
        // drawable type throws ClassCastException. The status color is passed through
        // ColorUtil.applyColorTransparency before being applied.
        val statusBackground = viewHolder.taskStatus.background as GradientDrawable
        statusBackground.setColor(
                ColorUtil.applyColorTransparency(
                        if (status?.color == null)
                            Color.GRAY
                        else
                            Color.parseColor(status.color)
                )
        )
    }

    /**
     * The format depends on which localized group title this section has. "Today" uses 24-hour UTC
     * time, the four week groups use day of month, and every other title uses month and day. A
     * null date gives an empty string.
     */
    private fun getDisplaySortDate(taskSortDate: Date?): String {
        if (taskSortDate == null) return ""

        return if (title == context!!.getString(R.string.task_group_today)) {
            DateTimeUtil.TIME_FORMAT_UTC_24H.format(taskSortDate)
        } else if (title == context.getString(R.string.task_group_earlier_this_week) ||
                title == context.getString(R.string.task_group_last_week) ||
                title == context.getString(R.string.task_group_later_this_week) ||
                title == context.getString(R.string.task_group_next_week)) {
            DateTimeUtil.DAY_OF_MONTH_FORMAT.format(taskSortDate)
        } else {
            DateTimeUtil.MONTH_AND_DAY_FORMAT.format(taskSortDate)
        }
    }

    private fun getTaskStatus(label: String?): TaskStatus? {
        return taskStatusService.findByLabel(label)
    }

    /**
     * Wraps the bus post so the positional flags are assembled in one place. onActionItemClicked
     * calls it with a null callback and doDisplayProgress true.
     */
    private fun postTaskListTriggerActionModeEvent(selectedListCount: Int, actionModeCallback: ActionModeCallback?,
                                                   doDisplayProgress: Boolean, isTaskStatusDifferent: Boolean, isChecked: Boolean) {
        EventBusFactory.getInstance()
                .getEventBus()
                .post(TaskListTriggerActionModeEvent(selectedListCount, actionModeCallback, doDisplayProgress, isTaskStatusDifferent, isChecked))
    }

    private inner class ActionModeCallback : ActionMode.Callback {

        private var actionMode: ActionMode? = null
        /**
         * Filled in onPrepareActionMode. Menu item ids 0..n-1 are indexes into this list, so a
         * click needs prepare to have run first, or the lateinit read throws.
         */
        internal lateinit var actions: List<Action>

        override
        fun onCreateActionMode(actionMode: ActionMode, menu: Menu): Boolean {
            return true
        }

        override
        fun onPrepareActionMode(actionMode: ActionMode, menu: Menu): Boolean {
            this.actionMode = actionMode
            // The action mode title is the number of selected tasks, counted across all sections.
            actionMode.title = taskListPresenter.getSelectedList().size.toString()
            // The menu is rebuilt on every prepare so its actions follow the current selection's
            // status.
            menu.clear()

            if (taskScreen == null) throw NullPointerException()

            if (taskScreen.isAllowedToCreateTask) {
                val cancelLabel = context!!.getResources().getString(R.string.action_cancel_task)
                // The id -1 cannot collide with action items, whose ids start at 0.
                menu.add(0, ACTION_CANCEL_APP, 0, cancelLabel)
            }

            val status = taskListPresenter.getSelectedStatus()
            actions = taskScreen.getSupportedAction(status)

            // Each action's index becomes its item id: with two supported actions the ids are 0
            // and 1, and the click handler reads actions[id].
            for (i in 0 until actions!!.size) {
                val action = actions!![i]
                menu.add(0, i, 0, action.label)
            }

            val menuInflater = actionMode.menuInflater

            // Static items from task_selected_menu are added after the dynamic ones.
            menuInflater?.inflate(R.menu.task_selected_menu, menu)

            return true
        }

        override
        fun onActionItemClicked(actionMode: ActionMode, menuItem: MenuItem): Boolean {
            // The selection spans all sections, but isAllSelected compares the presenter's count
            // with this section's size. For example, 4 tasks here and 4 selected anywhere gives
            // true.
            val selectedTaskList = this@TaskListDefaultAdapter.selectedTaskList
            val isAllSelected = taskList!!.size == taskListPresenter.getSelectedList().size
            // The progress event is posted before the presenter handles the click, carrying the
            // number of selected tasks.
            postTaskListTriggerActionModeEvent(selectedTaskList.size, null, true, false, false)

            if (menuItem.itemId == ACTION_CANCEL_APP) {
                taskListPresenter.actionCancelClicked(selectedTaskList, isAllSelected)
            } else {
                val action = actions.get(menuItem.itemId)
                taskListPresenter.actionItemClicked(action, selectedTaskList, isAllSelected)
            }
            return true
        }

        override
        fun onDestroyActionMode(actionMode: ActionMode) {
            // ActionModeCancelEvent is instantiated anonymously. Posting it reaches every attached
            // ViewHolder, which resets the selection.
            val event = object : ActionModeCancelEvent{}
            EventBusFactory.getInstance().getEventBus().post(event)
        }
    }

    companion object {

        /**
         * The menu item id for cancel, kept outside the 0-based range used for action indexes.
         */
        private val ACTION_CANCEL_APP = -1

        private val TAG = TaskListDefaultAdapter::class.java.name

        private var taskIdentifierColor: Int = 0

        private var taskNumberColor: Int = 0
    }

}

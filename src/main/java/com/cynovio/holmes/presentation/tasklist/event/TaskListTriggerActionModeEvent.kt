package com.cynovio.holmes.presentation.tasklist.event

import android.support.v7.view.ActionMode

/**
 * Simple event class that can pass messages from view model to view.
 */
class TaskListTriggerActionModeEvent(
        val selectedListCount: Int,
        val actionModeCallback: ActionMode.Callback?,
        val isDoDisplayProgress: Boolean,
        val isTaskStatusDifferent: Boolean,
        val isChecked: Boolean
)

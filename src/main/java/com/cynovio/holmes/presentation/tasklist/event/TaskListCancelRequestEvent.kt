package com.cynovio.holmes.presentation.tasklist.event

import com.cynovio.holmes.presentation.tasklist.domain.TaskListItemViewModel

/**
 * Simple event class that can pass messages from view model to view.
 */
class TaskListCancelRequestEvent(val tasks: List<TaskListItemViewModel>)

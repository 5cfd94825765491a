/*
 * Bundles the tasks, action and select-all flag of a mandatory-check request; the tasks and action
 * can be replaced after construction.
 */
package com.cynovio.holmes.presentation.tasklist.event

import com.cynovio.holmes.model.Action
import com.cynovio.holmes.presentation.tasklist.domain.TaskListItemViewModel

class TaskActionMandatoryCheckRequestEvent(
        getTasks: MutableList<TaskListItemViewModel>,
        var action: Action,
        var isSelectedAll: Boolean
) {
    /**
     * Declared nullable, yet only non-null lists are ever assigned here; code outside can replace
     * it only through setGetTasks.
     */
    var tasks: MutableList<TaskListItemViewModel>? = getTasks
        private set

    fun setGetTasks(getTasks: MutableList<TaskListItemViewModel>) {
        tasks = getTasks
    }

    fun setGetAction(getAction: Action) {
        action = getAction
    }
}

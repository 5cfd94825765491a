/*
 * Immutable request that pairs a task list with an action, plus a private flag exposed only
 * through doDisplaySuccessAlert().
 */
package com.cynovio.holmes.presentation.tasklist.event

import com.cynovio.holmes.model.Action
import com.cynovio.holmes.presentation.tasklist.domain.TaskListItemViewModel

class TaskActionRequestEvent(
        val tasks: List<TaskListItemViewModel>,
        val action: Action,
        private val doDisplaySuccessAlert: Boolean
) {
    fun doDisplaySuccessAlert(): Boolean {
        return doDisplaySuccessAlert
    }
}

package com.cynovio.holmes.presentation.tasklist.event

import com.cynovio.holmes.model.Action
import com.cynovio.holmes.model.TaskValidationResult

/**
 * Simple event class that can pass messages from view model to view.
 */
class TaskActionMandatoryCheckRequestSuccessEvent(
        val result: TaskValidationResult?,
        val action: Action,
        val isSelectedAll: Boolean
)

package com.cynovio.holmes.presentation.tasklist.event

import com.cynovio.holmes.model.Action
import com.cynovio.holmes.util.AlertManager

/**
 * Simple event class that can pass messages from view model to view.
 */
data class TaskActionRequestSuccessEvent(
        val alertContent: AlertManager.Content,
        val action: Action,
        val displayContent: Boolean
)

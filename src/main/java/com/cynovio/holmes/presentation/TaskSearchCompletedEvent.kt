package com.cynovio.holmes.presentation

/**
 * Event sent when a task search has finished; hasTaskMatch tells whether anything was found.
 */
class TaskSearchCompletedEvent(val hasTaskMatch: Boolean)

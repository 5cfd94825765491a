package com.cynovio.holmes.presentation

/**
 * Event sent after a task was changed (e.g. deleted) so that task lists reload.
 */
class TaskChangedEvent

package com.cynovio.holmes.presentation

import com.cynovio.holmes.model.repo.Task

/**
 * Event sent after a new task is created.
 */
internal class NewTaskCreatedEvent(val task: Task)

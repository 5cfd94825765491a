package com.cynovio.holmes.presentation

/**
 * Task save event
 */

class TaskSavedEvent

package com.cynovio.holmes.presentation.tasklist.event

/**
 * Simple event class that can pass messages from view model to view.
 */
interface ActionModeCancelEvent

package com.cynovio.holmes.commons.broadcast.event

import com.google.common.eventbus.EventBus

/**
 * Holds the one application-wide event bus that screens, services and presenters register with
 * and post to.
 */
class EventBusFactory private constructor() {

    @get:JvmName("eventBus")
    val eventBus: EventBus = EventBus()

    fun getEventBus(): EventBus = eventBus

    companion object {
        private val INSTANCE = EventBusFactory()

        @JvmStatic
        fun getInstance(): EventBusFactory = INSTANCE
    }
}

/*
 * Implements EventBusWrapper by handing each event to the bus that EventBusFactory's shared
 * instance holds.
 */
package com.cynovio.holmes.broadcast

import com.cynovio.holmes.commons.broadcast.event.EventBusFactory

class GoogleEventBus: EventBusWrapper {

	override fun post(event: Any) {
		EventBusFactory.getInstance().eventBus.post(event)
	}
}

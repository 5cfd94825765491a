/*
 * Contract for events holding an exception and an integer message resource, sharing the constant
 * NO_RESOURCE_MESSAGE.
 */
package com.cynovio.holmes.broadcast.event

interface UnexpectedExceptionEvent {
	val exception: Exception
	val resourceMessage: Int

	companion object {
		val NO_RESOURCE_MESSAGE: Int = -1
	}
}

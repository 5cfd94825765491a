/*
 * Implements UnexpectedExceptionEvent with the exception and integer message resource given to its
 * constructor.
 */
package com.cynovio.holmes.broadcast.event

class DatabaseExceptionEvent(override val exception: Exception,
							 override val resourceMessage: Int): UnexpectedExceptionEvent

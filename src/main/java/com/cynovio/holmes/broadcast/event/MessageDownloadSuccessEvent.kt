/*
 * Contract for an event exposing a nullable list of Message objects.
 */
package com.cynovio.holmes.broadcast.event

import com.cynovio.holmes.model.repo.Message

interface MessageDownloadSuccessEvent {
	val messages: List<Message>?
}

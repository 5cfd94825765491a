/*
 * Contract for an event exposing a single nullable Message.
 */
package com.cynovio.holmes.broadcast.event

import com.cynovio.holmes.model.repo.Message

interface MessagingSendSuccessEvent {
	val message: Message?
}

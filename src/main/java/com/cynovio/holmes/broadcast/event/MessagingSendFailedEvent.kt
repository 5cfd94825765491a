package com.cynovio.holmes.broadcast.event

/**
 * Posted when sending a chat message failed.
 */
abstract class MessagingSendFailedEvent

package com.cynovio.holmes.broadcast.event

/**
 * Posted once the logout location update has been sent (or has failed), so the logout can go on.
 */
interface LogoutLocationEvent

package com.cynovio.holmes.location.service

/**
 * Posted on the event bus when the GPS provider is switched on or off.
 */
class LocationProviderChangedEvent(val enabled: Boolean)

/*
 * Rejects a location request when the device has no location provider enabled.
 */
package com.cynovio.holmes.location.data.source

class NoLocationProviderEnabled(message: String): Exception(message)

/*
 * Contract for an event exposing a single android Location.
 */
package com.cynovio.holmes.broadcast.event

import android.location.Location

interface FailedReverseGeocodeEvent {
	val location: Location
}

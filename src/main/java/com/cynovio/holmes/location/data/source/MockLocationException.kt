/*
 * Rejects a last-known location that came from a mock provider.
 */
package com.cynovio.holmes.location.data.source

class MockLocationException(message: String): Exception(message)

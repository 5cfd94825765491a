package com.cynovio.holmes.api.model

/**
 * How many reference data values are still waiting on the server for this device.
 */
class RefDataDownloadCount {
    var count: Int = 0
}

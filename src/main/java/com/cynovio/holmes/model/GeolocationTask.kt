/*
 * Mutable record of a task's number, status and service type, all nullable.
 */
package com.cynovio.holmes.model

class GeolocationTask {
    var taskNumber: String? = null
    var taskStatus: String? = null
    var taskServiceType: String? = null

}

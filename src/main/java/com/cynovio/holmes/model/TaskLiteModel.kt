/*
 * Holds a task's id, its status and two dates, all kept as strings.
 */
package com.cynovio.holmes.model

class TaskLiteModel {
    var id: String? = null
    var lastModifiedDate: String? = null
    var startDate: String? = null
    var taskStatus: String? = null
}

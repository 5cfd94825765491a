/*
 * Describes how a task queue is shown: color, label, icon and an expression string.
 */
package com.cynovio.holmes.model

class TaskQueue {
    var color: String? = null
    var label: String? = null
    var icon: String? = null
    var androidExpression: String? = null
}

/*
 * Pairs an event status with a mutable task list that grows through addTask.
 */
package com.cynovio.holmes.domain.model

import com.cynovio.holmes.model.EventStatus
import com.cynovio.holmes.model.repo.Task

class UserLocationModel(val eventStatus: EventStatus) {
    var tasks: MutableList<Task> =  ArrayList<Task>()
    fun addTask(src: Task) {
        tasks.add(src)
    }
}

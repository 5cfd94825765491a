package com.cynovio.holmes.model.view

/**
 * One entry of a service type's mobileAndMaps: a field id and the separator written after its value.
 * Entries sort by sequence.
 */
class TaskDisplayReference : Comparable<TaskDisplayReference> {
    var field: String? = null
        private set
    var separator: String? = null
        private set
    var sequence: Int = 0
        private set

    override fun compareTo(other: TaskDisplayReference): Int {
        return sequence.compareTo(other.sequence)
    }
}

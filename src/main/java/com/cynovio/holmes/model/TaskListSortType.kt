/*
 * Lists the task-list sort directions, each with an int code and a resource name string.
 */
package com.cynovio.holmes.model

enum class TaskListSortType(val value: Int, val resId: String) {
    ASCENDING(1, "sort_type_ascending"),
    DESCENDING(2, "sort_type_descending");

    companion object {
        /**
         * Searches by code; an unmatched code falls back to ASCENDING.
         */
        fun fromInt(value: Int): TaskListSortType {
            for (type in TaskListSortType.values()) {
                if (type.value == value) {
                    return type
                }
            }
            return TaskListSortType.ASCENDING
        }
    }
}

/*
 * Lists the task-list sort fields, each with a stored int code and a resource name string.
 */
package com.cynovio.holmes.model

enum class TaskListSortField(val value: Int, val resId: String) {
    ASSIGNED_DATE(1, "sort_field_assigned_date"),
    MODIFIED_DATE(2, "sort_field_modified_date"),
    DUE_DATE(3, "sort_field_due_date");

    companion object {
        /**
         * Searches by code; an unmatched code such as 0 falls back to MODIFIED_DATE instead of
         * failing.
         */
        fun fromInt(value: Int): TaskListSortField {
            for (field in TaskListSortField.values()) {
                if (field.value == value) {
                    return field
                }
            }
            return TaskListSortField.MODIFIED_DATE
        }
    }
}

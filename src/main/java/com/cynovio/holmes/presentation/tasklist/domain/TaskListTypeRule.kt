/*
 * Lists the task list screen variants and, for each, which toolbar icons, status badge, row
 * clicks, create button and image flip it enables, with a lookup from each variant's string value
 * back to its constant.
 */
package com.cynovio.holmes.presentation.tasklist.domain

import java.util.HashMap

enum class TaskListTypeRule(val value: String,
                                     val isSearchIconVisible: Boolean,
                                     val isRefreshIconVisible: Boolean,
                                     val isStatusBadgeVisible: Boolean,
                                     val isListItemClickEnabled: Boolean,
                                     val isResyncIconVisible: Boolean,
                                     val isShowCreateTaskFabBtn: Boolean,
                                     val isFlipImageEnabled: Boolean) {

        /**
         * Flags follow the constructor order. TASK_LIST shows search and the badge and enables
         * clicks, the create button and image flip, but hides refresh and resync. OUTGOING is the
         * only variant with resync and the only one with row clicks disabled.
         */
        TASK_LIST("TaskList", true, false, true, true, false, true, true),
        OUTGOING("Outgoing", false, true, false, false, true, false, false),
        HISTORY("History", false, true, false, true, false, false, false),
        SEARCH("Search", true, false, true, true, false, false, true);

    companion object {

        private val lookup = HashMap<String, TaskListTypeRule>(3)

        /**
         * Matches the exact, case-sensitive value string and returns null for anything else, such
         * as "tasklist".
         */
        fun fromString(value: String): TaskListTypeRule? {
            return lookup[value]
        }

        /**
         * The map is filled when the companion object is initialized, after all enum entries
         * exist, so fromString sees all four values.
         */
        init {
            lookup.put(TaskListTypeRule.TASK_LIST.value, TaskListTypeRule.TASK_LIST)
            lookup.put(TaskListTypeRule.OUTGOING.value, TaskListTypeRule.OUTGOING)
            lookup.put(TaskListTypeRule.HISTORY.value, TaskListTypeRule.HISTORY)
            lookup.put(TaskListTypeRule.SEARCH.value, TaskListTypeRule.SEARCH)
        }
    }

}

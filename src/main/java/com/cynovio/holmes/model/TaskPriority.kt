/*
 * Lists task priorities, each with an int code and a string name, and looks them up by either one.
 */
package com.cynovio.holmes.model

enum class TaskPriority(val intValue: Int, val stringValue: String) {
    HighPriority(0, "HighPriority"),
    NormalPriority(1, "NormalPriority");

    companion object {

        /**
         * Returns null for any code other than 0 or 1, so callers must handle a missing priority.
         */
        fun findByValue(value: Int): TaskPriority? {
            for (priority in TaskPriority.values()) {
                if (priority.intValue == value) {
                    return priority
                }
            }
            return null
        }

        /**
         * Needs the exact, case-sensitive name, such as NormalPriority; any other text returns
         * null.
         */
        fun findByValue(value: String): TaskPriority? {
            for (priority in TaskPriority.values()) {
                if (priority.stringValue == value) {
                    return priority
                }
            }
            return null
        }
    }
}

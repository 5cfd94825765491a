/*
 * Lists the result codes of a task update, each with an int code and a display string.
 */
package com.cynovio.holmes.model

enum class TaskUpdateResult(val intValue: Int, val stringValue: String) {
    Forbidden(0, "Forbidden"),
    Locked(1, "Locked"),
    NoChange(2, "No Change"),
    Success(3, "Success"),
    Duplicate(4, "Duplicate"),
    Failed(5, "Failed");

    companion object {

        /**
         * Searches by code; a code outside 0 to 5 returns null, which TaskActionUpdateResult
         * prints as the raw number.
         */
        fun findByValue(value: Int): TaskUpdateResult? {
            for (result in TaskUpdateResult.values()) {
                if (result.intValue == value) {
                    return result
                }
            }
            return null
        }

        /**
         * Matches the display string, not the constant name, so NoChange is found only by "No
         * Change" with the space.
         */
        fun findByString(value: String): TaskUpdateResult? {
            for (result in TaskUpdateResult.values()) {
                if (result.stringValue == value) {
                    return result
                }
            }
            return null
        }
    }
}

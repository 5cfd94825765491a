/*
 * Notification kinds; isClickable is a plain constructor parameter, so it is not stored.
 */
package com.cynovio.holmes.model

enum class NotificationType private constructor(val intValue: Int, val stringValue: String, isClickable: Boolean?) {
    TaskError(1, "TaskError", true);
}

/*
 * Kinds of task sync event; TaskSyncUtil sends them by ordinal, so order matters.
 */
package com.cynovio.holmes.service.intent

enum class TaskSyncChangeType {
    TASK_PURGED, TASK_ARCHIVED, TASK_UNASSIGNED, FORBIDDEN, DOWNLOAD_COMPLETED
}

/*
 * Holds short-lived task and attachment ids as mutable properties; the companion's two distinct
 * negative constants are the named "none" values for the two task ids.
 */
package com.cynovio.holmes.data.source

/**
 * Abstract session data source for momentarily storing state.
 */
interface TaskDetailSessionDataSource {
    var lastNewTaskId: Int

    var lastDirtyTaskId: Int

    fun clearLastNewTaskId()

    fun clearLastDirtyTaskId()

    var lastDownloadedAttachmentId: Int

    var isLastDownloadedAttachmentVideo: Boolean

    companion object {
        val NEW_TASK_ID_NONE = -1
        val DIRTY_TASK_ID_NONE = -2
    }
}

package com.cynovio.holmes.data.source.local

import android.content.Context

import com.cynovio.holmes.commons.util.HolmesPreferences
import com.cynovio.holmes.data.source.TaskDetailSessionDataSource
import com.cynovio.holmes.presentation.LocationAwareApplication

/**
 * Task detail session local data source implementation.
 */
internal class TaskDetailSessionLocalDataSource
/**
 * Create new instance of [TaskDetailSessionLocalDataSource].
 *
 * @param context Application context.
 */
private constructor(context: Context) : HolmesPreferences(context), TaskDetailSessionDataSource {

    // Returns DIRTY_TASK_ID_NONE when the value was never saved or has been cleared.
    override var lastDirtyTaskId: Int
        get() = getIntPreference(PREF_NAME_TASK_DETAIL_SESSION, KEY_LAST_DIRTY_TASK_ID,
                TaskDetailSessionDataSource.DIRTY_TASK_ID_NONE)

        set(taskId) {
        saveIntPreference(TaskDetailSessionLocalDataSource.PREF_NAME_TASK_DETAIL_SESSION,
                TaskDetailSessionLocalDataSource.KEY_LAST_DIRTY_TASK_ID, taskId)
    }

    override var lastNewTaskId: Int
        get() = getIntPreference(PREF_NAME_TASK_DETAIL_SESSION, KEY_LAST_NEW_TASK_ID,
                TaskDetailSessionDataSource.NEW_TASK_ID_NONE)

        set(taskId) {
        saveIntPreference(TaskDetailSessionLocalDataSource.PREF_NAME_TASK_DETAIL_SESSION,
                TaskDetailSessionLocalDataSource.KEY_LAST_NEW_TASK_ID, taskId)
    }

    // Returns 0 when no attachment id has been saved.
    override var lastDownloadedAttachmentId: Int get() {
        return getIntPreference(TaskDetailSessionLocalDataSource.PREF_NAME_TASK_DETAIL_SESSION,
                TaskDetailSessionLocalDataSource.KEY_LAST_DOWNLOADED_ATTACHMENT_ID, 0)
    }

        set(value) {
        saveIntPreference(TaskDetailSessionLocalDataSource.PREF_NAME_TASK_DETAIL_SESSION,
                TaskDetailSessionLocalDataSource.KEY_LAST_DOWNLOADED_ATTACHMENT_ID, value)
    }

    // Returns false when no value has been saved.
    override var isLastDownloadedAttachmentVideo: Boolean get() {
        return getBooleanPreference(TaskDetailSessionLocalDataSource.PREF_NAME_TASK_DETAIL_SESSION,
                TaskDetailSessionLocalDataSource.KEY_IS_LAST_DOWNLOADED_ATTACHMENT_VIDEO, false)
    }

        set(value) {
        saveBooleanPreference(TaskDetailSessionLocalDataSource.PREF_NAME_TASK_DETAIL_SESSION,
                TaskDetailSessionLocalDataSource.KEY_IS_LAST_DOWNLOADED_ATTACHMENT_VIDEO, value)
    }

    // Writes the NONE sentinel instead of removing the key. A later read therefore matches a value
    // that was never set.
    override fun clearLastDirtyTaskId() {
        saveIntPreference(TaskDetailSessionLocalDataSource.PREF_NAME_TASK_DETAIL_SESSION,
                TaskDetailSessionLocalDataSource.KEY_LAST_DIRTY_TASK_ID,
                TaskDetailSessionDataSource.DIRTY_TASK_ID_NONE)
    }

    // Writes NEW_TASK_ID_NONE, so lastNewTaskId reads the same as when it was never saved.
    override fun clearLastNewTaskId() {
        saveIntPreference(TaskDetailSessionLocalDataSource.PREF_NAME_TASK_DETAIL_SESSION,
                TaskDetailSessionLocalDataSource.KEY_LAST_NEW_TASK_ID,
                TaskDetailSessionDataSource.NEW_TASK_ID_NONE)
    }

    // The preference file name and keys are stored on the device. Renaming any of them makes
    // values saved earlier unreachable.
    companion object {

        /**
         * Shared preference name for task detail session.
         */
        private val PREF_NAME_TASK_DETAIL_SESSION = "com.cormant.holmes.TASK_DETAIL_SESSION"

        /**
         * Shared preferences key to save last downloaded attachment id.
         */
        private val KEY_LAST_DOWNLOADED_ATTACHMENT_ID = "LastDownloadedAttachmentId"

        /**
         * Shared preferences key to save value to detect if last downloaded attachment was video or not.
         */
        private val KEY_IS_LAST_DOWNLOADED_ATTACHMENT_VIDEO = "IsLastDownloadedAttachmentVideo"

        /**
         * Shared preferences key to save last dirty task id.
         */
        private val KEY_LAST_DIRTY_TASK_ID = "lastDirtyTaskId"

        /**
         * Shared preferences key to save last new task id.
         */
        val KEY_LAST_NEW_TASK_ID = "lastNewTaskId"


        /**
         * Task detail session data source instance.
         */
        private var INSTANCE: TaskDetailSessionDataSource? = null

        /**
         * Get task detail session data source instance.
         *
         * @return Task detail session data source instance.
         */
        val instance: TaskDetailSessionDataSource
            get() = TaskDetailSessionLocalDataSource.getInstance(null)

        /**
         * Get task detail session data source instance.
         *
         * @return Task detail session data source instance.
         */
        fun getInstance(context: Context?): TaskDetailSessionDataSource {
            // The instance is created once. Only the context from the first call is used, and
            // contexts passed to later calls are ignored.
            if (TaskDetailSessionLocalDataSource.INSTANCE == null) {
                if (context == null) {
                    // With no context given, the application context from LocationAwareApplication
                    // is used. This is also the path taken by the instance property.
                    TaskDetailSessionLocalDataSource.INSTANCE = TaskDetailSessionLocalDataSource(LocationAwareApplication.context)
                } else {
                    TaskDetailSessionLocalDataSource.INSTANCE = TaskDetailSessionLocalDataSource(
                            context)
                }
            }

            return TaskDetailSessionLocalDataSource.INSTANCE!!
        }
    }
}

package com.cynovio.holmes.data.source.local

import android.content.Context

import com.cynovio.holmes.commons.util.HolmesPreferences
import com.cynovio.holmes.data.source.TaskVideoTranscodeDataSource
import com.cynovio.holmes.presentation.LocationAwareApplication

/**
 * Concrete implementation to handle loading the data from a local data source
 * Store session information to local app preferences
 */
class TaskVideoTranscodeSessionLocalDataSource(context: Context) : HolmesPreferences(context), TaskVideoTranscodeDataSource {
    companion object {
        /** Holds instance of this singleton  */
        private var INSTANCE: TaskVideoTranscodeDataSource? = null

        /** shared preferences name to store the transcoding session  */
        private const val PREF_NAME_TASK_VIDEO_TRANSCODING_SESSION = "com.cormant.holmes.TASK_DETAIL_SESSION"

        /** key of value to store  */
        private const val KEY_IS_TRANSCODING_ATTACHMENT = "isTranscodingAttachment"

        /**
         * Returns the single instance of this class, creating it if necessary.
         *
         * @param context the [android.content.Context]
         * @return the [TaskVideoTranscodeSessionLocalDataSource] instance
         */
        fun getInstance(context: Context?): TaskVideoTranscodeDataSource {
            // Later calls return the first instance and ignore the context passed in.
            if (INSTANCE != null) {
                return INSTANCE!!
            }
            // Without a context, the application context held by LocationAwareApplication is used.
            if (context == null) {
                INSTANCE = TaskVideoTranscodeSessionLocalDataSource(LocationAwareApplication.context)
            } else {
                INSTANCE = TaskVideoTranscodeSessionLocalDataSource(context)
            }
            return INSTANCE!!
        }

    }

    /**
     * Removes the flags of every task at once, since they all share one preferences file.
     */
    override fun clearTaskVideoTranscodeStatuses() {
        clearPreference(PREF_NAME_TASK_VIDEO_TRANSCODING_SESSION)
    }

    override fun isTranscodingAttachment(taskNumber: String): Boolean {
        // The flag is kept per task under the prefix plus the task number, e.g.
        // "isTranscodingAttachment" + "T42". A task never set reads as false.
        return getBooleanPreference(PREF_NAME_TASK_VIDEO_TRANSCODING_SESSION, KEY_IS_TRANSCODING_ATTACHMENT + taskNumber, false)
    }

    override fun setIsTranscodingAttachment(taskNumber: String, isTranscodingAttachment: Boolean) {
        saveBooleanPreference(PREF_NAME_TASK_VIDEO_TRANSCODING_SESSION, KEY_IS_TRANSCODING_ATTACHMENT + taskNumber, isTranscodingAttachment)
    }

}

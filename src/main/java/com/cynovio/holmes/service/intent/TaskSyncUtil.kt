/*
 * Builds and reads the broadcast intents that report task sync events. All of them share one
 * action, so a receiver registered with createTaskSyncStatusIntentFilter gets every kind. The
 * event kind travels as its enum ordinal, keyed by the enum class name, and getChangeType turns it
 * back into a constant.
 */
package com.cynovio.holmes.service.intent

import android.content.Intent
import android.content.IntentFilter

/**
 * This util class is for sending information of [Task] synchronization, i.e. [Task] is purged, has
 * changed status in webUi, or is unassigned
 */
object TaskSyncUtil {

    private val ACTION_SYNC_STATUS = "com.cynovio.holmes.ACTION_CHANGE_STATUS"

    private val EXTRA_REMOVED_TASK_ID_LIST = "com.cynovio.holmes.EXTRA_REMOVED_TASK_ID_LIST"

    fun createTaskSyncStatusIntentFilter(): IntentFilter {
        return IntentFilter(ACTION_SYNC_STATUS)
    }

    fun createTaskSyncStatusIntent(changeType: TaskSyncChangeType): Intent {
        val intent = Intent()
        intent.action = ACTION_SYNC_STATUS
        // The ordinal is stored rather than the name, so reordering TaskSyncChangeType changes
        // what a stored number means.
        intent.putExtra(TaskSyncChangeType::class.java.name, changeType.ordinal)
        return intent
    }

    fun createUnAssignTaskIntent(message: String): Intent {
        val intent = Intent()
        intent.action = ACTION_SYNC_STATUS
        intent.putExtra(TaskSyncChangeType::class.java.name, TaskSyncChangeType.TASK_UNASSIGNED.ordinal)
        intent.putExtra(EXTRA_REMOVED_TASK_ID_LIST, message)
        return intent
    }

    fun getUnAssignedMessage(intent: Intent): String {
        return intent.getStringExtra(EXTRA_REMOVED_TASK_ID_LIST)
    }

    fun getChangeType(intent: Intent): TaskSyncChangeType? {
        val jsonValue = intent.getIntExtra(TaskSyncChangeType::class.java.name, -1)

        // -1 is the default returned when the extra is absent, and it yields null; otherwise, for
        // example, ordinal 1 maps back to TASK_ARCHIVED.
        val changeType = if (jsonValue == -1) {
            null
        } else {
            TaskSyncChangeType::class.java.enumConstants[jsonValue]
        }

        return changeType
    }
}

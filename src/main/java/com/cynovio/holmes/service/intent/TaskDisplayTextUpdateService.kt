/*
 * Refreshes task display text off the main thread: startServiceFrom launches this service only
 * while the session reports the app in focus, and each intent it receives calls
 * TaskSaveService.updateDisplayText.
 */
package com.cynovio.holmes.service.intent

import android.app.IntentService
import android.content.Context
import android.content.Intent

import com.cynovio.holmes.data.source.local.SessionLocalDataSource
import com.cynovio.holmes.service.TaskSaveService

class TaskDisplayTextUpdateService : IntentService(TaskDisplayTextUpdateService::class.java.name) {

    private val taskSaveService = TaskSaveService()

    override fun onHandleIntent(intent: Intent?) {
        taskSaveService.updateDisplayText()
    }

    companion object {

        fun startServiceFrom(context: Context) {
            // When the app is not in focus the request is dropped without a log or a retry.
            if (SessionLocalDataSource.getInstance().isAppOnFocus)
                context.startService(Intent(context, TaskDisplayTextUpdateService::class.java))
        }
    }
}

/*
 * Logs whether a notification status update succeeded. No data comes back, so success only writes
 * a debug line.
 */
package com.cynovio.holmes.domain.usecase.task

import com.cynovio.holmes.commons.data.source.LoadDataCallback
import com.cynovio.holmes.commons.logs.Logger

internal class NotificationStatusCallback : LoadDataCallback<Void> {
    override fun onSuccess(data: Void?) {
        Logger.d(TaskUploadUseCase.TAG, "Successfully updated notification status.")
    }

    override fun onFailure(e: Exception) {
        // Failure is logged at error level, with the exception attached.
        Logger.e(TaskUploadUseCase.TAG, "Failed to update notification", e)
    }
}

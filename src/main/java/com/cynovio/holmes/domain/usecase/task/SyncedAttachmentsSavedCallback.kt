/*
 * Logs whether saving synced attachments succeeded. The saved list is not used.
 */
package com.cynovio.holmes.domain.usecase.task

import com.cynovio.holmes.commons.data.source.LoadDataCallback
import com.cynovio.holmes.commons.logs.Logger
import com.cynovio.holmes.model.repo.TaskAttachment

internal class SyncedAttachmentsSavedCallback : LoadDataCallback<List<TaskAttachment>> {
    override fun onSuccess(data: List<TaskAttachment>?) {
        Logger.d(TaskUploadUseCase.TAG, "Successfully saved synced attachments")
    }

    override fun onFailure(e: Exception) {
        // Failure is logged only as a warning with the exception, and nothing is rethrown or
        // retried here.
        Logger.w(TaskUploadUseCase.TAG, "Failed to save synced attachments", e)
    }
}

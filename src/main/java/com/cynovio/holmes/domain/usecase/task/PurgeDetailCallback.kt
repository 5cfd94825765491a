/*
 * Logs the result of deleting one task action update detail. It keeps that detail so both log
 * lines can name it, even when the callback receives null.
 */
package com.cynovio.holmes.domain.usecase.task

import com.cynovio.holmes.commons.data.source.LoadDataCallback
import com.cynovio.holmes.commons.logs.Logger
import com.cynovio.holmes.model.repo.TaskActionUpdateDetail

internal class PurgeDetailCallback(private val taskActionUpdateDetail: TaskActionUpdateDetail) : LoadDataCallback<TaskActionUpdateDetail> {
    override fun onSuccess(data: TaskActionUpdateDetail?) {
        // Success is logged at info level.
        Logger.i(TaskUploadUseCase.TAG, "Successfully deleted task action update detail for $taskActionUpdateDetail")
    }

    override fun onFailure(e: Exception) {
        // The exception is added to the message after a newline instead of being passed
        // separately.
        Logger.e(TaskUploadUseCase.TAG, "Error occurred while deleting task action update detail for $taskActionUpdateDetail. \n$e")
    }
}

/*
 * Logs the result of saving a task, using toLogString on the task given at construction.
 */
package com.cynovio.holmes.domain.usecase.task

import com.cynovio.holmes.commons.data.source.LoadDataCallback
import com.cynovio.holmes.commons.logs.Logger
import com.cynovio.holmes.model.repo.Task

internal class UpdateTaskCallback(private val task: Task) : LoadDataCallback<Task> {
    /**
     * The returned task is ignored, and the task from the constructor is logged instead.
     */
    override fun onSuccess(data: Task?) {
        Logger.d(TaskUploadUseCase.TAG, "Successfully saved task ${task.toLogString()}")
    }

    override fun onFailure(e: Exception) {
        // This failure line names only the task, because the exception is not passed to the
        // logger.
        Logger.e(TaskUploadUseCase.TAG, "Failed to save task ${task.toLogString()}")
    }
}

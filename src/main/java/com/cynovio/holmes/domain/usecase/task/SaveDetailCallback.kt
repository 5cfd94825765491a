/*
 * Logs the outcome of saving one task action update detail. The detail is named by the task number
 * of the object given at construction, not by the returned data.
 */
package com.cynovio.holmes.domain.usecase.task

import com.cynovio.holmes.commons.data.source.LoadDataCallback
import com.cynovio.holmes.commons.logs.Logger
import com.cynovio.holmes.model.repo.TaskActionUpdateDetail

internal class SaveDetailCallback(private val taskActionUpdateDetail: TaskActionUpdateDetail) : LoadDataCallback<TaskActionUpdateDetail> {
    /**
     * The returned detail is ignored, so the success text is the same whether or not data is null.
     */
    override fun onSuccess(data: TaskActionUpdateDetail?) {
        Logger.d(TaskUploadUseCase.TAG, "Successfully saved TaskActionUpdateDetail for ${taskActionUpdateDetail.taskNumber}")
    }


    override fun onFailure(e: Exception) {
        // Failure is logged at error level, with the exception attached.
        Logger.e(TaskUploadUseCase.TAG, "Error while saving TaskActionUpdateDetail for ${taskActionUpdateDetail.taskNumber}", e)
    }
}

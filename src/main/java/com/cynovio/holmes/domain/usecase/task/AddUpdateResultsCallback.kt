/*
 * Logs the outcome of saving update results to form fields under the upload use case's tag, and
 * passes nothing back to its caller.
 */
package com.cynovio.holmes.domain.usecase.task

import com.cynovio.holmes.commons.data.source.LoadDataCallback
import com.cynovio.holmes.commons.logs.Logger
import com.cynovio.holmes.model.repo.FormField

internal class AddUpdateResultsCallback : LoadDataCallback<List<FormField>> {
    /**
     * The saved field list is ignored, so this only writes a debug line.
     */
    override fun onSuccess(data: List<FormField>?) {
        Logger.d(TaskUploadUseCase.TAG, "Successfully saved update results to fields")
    }

    override fun onFailure(e: Exception) {
        Logger.e(TaskUploadUseCase.TAG, "Fail to save update results to fields", e)
    }
}

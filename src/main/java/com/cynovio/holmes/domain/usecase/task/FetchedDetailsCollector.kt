/*
 * Appends the fetched task action update details to a list owned by the caller, so the caller
 * should read that list only after this callback has been invoked.
 */
package com.cynovio.holmes.domain.usecase.task

import com.cynovio.holmes.commons.data.source.LoadDataCallback
import com.cynovio.holmes.commons.logs.Logger
import com.cynovio.holmes.model.repo.TaskActionUpdateDetail

internal class FetchedDetailsCollector(private val uploadedTaskActionUpdateDetails: MutableList<TaskActionUpdateDetail>) : LoadDataCallback<List<TaskActionUpdateDetail>> {
    override fun onSuccess(data: List<TaskActionUpdateDetail>?) {
        // A null result adds nothing and is not treated as a failure.
        if (data != null) {
            uploadedTaskActionUpdateDetails.addAll(data)
        }
    }

    /**
     * On failure the list is left unchanged and the error is only logged.
     */
    override fun onFailure(e: Exception) {
        Logger.e(TaskUploadUseCase.TAG, "Error querying non-pending non-online-only task.", e)
    }
}

/*
 * Adds online-only task action update details to a list owned by the caller, leaving out any
 * detail whose task is still waiting in the task queue.
 */
package com.cynovio.holmes.domain.usecase.task

import com.cynovio.holmes.commons.data.source.LoadDataCallback
import com.cynovio.holmes.commons.logs.Logger
import com.cynovio.holmes.domain.usecase.TaskQueue
import com.cynovio.holmes.model.repo.TaskActionUpdateDetail

internal class OnlineOnlyDetailsCollector(private val uploadedTaskActionUpdateDetails: MutableList<TaskActionUpdateDetail>) : LoadDataCallback<List<TaskActionUpdateDetail>> {
    override fun onSuccess(data: List<TaskActionUpdateDetail>?) {
        // Null data adds nothing. For example, if three details arrive and TaskQueue.peek returns
        // true for one mobileId, only two are appended.
        if (data != null) {
            // Skip details whose task is still queued for upload
            uploadedTaskActionUpdateDetails.addAll(data.filter { !TaskQueue.peek(it.mobileId) })
        }
    }

    /**
     * A failed query leaves the list untouched.
     */
    override fun onFailure(e: Exception) {
        Logger.e(TaskUploadUseCase.TAG, "Error querying non-pending online-only task.", e)
    }
}

/*
 * Builds the list of tasks waiting for submission from the stored task action update details. Each
 * detail that carries a task contributes that task to the list. The injected transformer converts
 * those tasks, while a missing or empty result yields an empty response.
 */
package com.cynovio.holmes.domain.usecase.task

import com.cynovio.holmes.commons.data.source.LoadDataCallback
import com.cynovio.holmes.commons.usecase.UseCaseNoPayload
import com.cynovio.holmes.commons.usecase.UseCaseRequest
import com.cynovio.holmes.commons.usecase.UseCaseResponse
import com.cynovio.holmes.data.source.TaskActionUpdateDetailDataSource
import com.cynovio.holmes.model.repo.TaskActionUpdateDetail
import com.cynovio.holmes.presentation.tasklist.domain.TaskListItemViewModel

/**
 * Retrieve all pending tasks for submission.
 */
class GetAllPendingSubmitTaskUseCase(
        private val taskActionUpdateDetailDataSource: TaskActionUpdateDetailDataSource,
        private val transformer: TaskToTaskListItemViewModelTransformer) :
        UseCaseNoPayload<UseCaseRequest<*>, UseCaseResponse<List<TaskListItemViewModel>>>() {

    /**
     * Retrieve all tasks pending submission.
     */
    override fun executeUseCase() {
        taskActionUpdateDetailDataSource.find(object : LoadDataCallback<List<TaskActionUpdateDetail>> {
            override fun onSuccess(data: List<TaskActionUpdateDetail>?) {
                // Details without a task are dropped; for example, three details of which one has
                // a null task give two tasks. The non-null assertion follows the null filter on
                // the same element.
                val filteredTasks = data
                        ?.filter { it.task != null }
                        ?.map { it.task!! }
                        ?.toList()
                // An empty list skips the transformer and returns an empty response directly.
                if (filteredTasks != null && filteredTasks.isNotEmpty()) {
                    // The transformer runs only when a callback is set, so without one no
                    // conversion is done.
                    useCaseCallback?.let {
                        transformer.convertTasksToTaskListItems(filteredTasks, it)
                    }
                } else {
                    useCaseCallback?.onSuccess(UseCaseResponse(emptyList()))
                }
            }

            // Failures from the detail source are passed on unchanged.
            override fun onFailure(e: Exception) {
                useCaseCallback?.onFailure(e)
            }
        })
    }
}

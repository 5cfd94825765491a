/*
 * Loads all archived tasks and converts them to list item view models for the history list. The
 * use case takes no payload, and its result or any failure goes to the use case callback.
 */
package com.cynovio.holmes.domain.usecase.task

import com.cynovio.holmes.commons.data.source.LoadDataCallback
import com.cynovio.holmes.commons.usecase.UseCaseNoPayload
import com.cynovio.holmes.commons.usecase.UseCaseRequest
import com.cynovio.holmes.commons.usecase.UseCaseResponse
import com.cynovio.holmes.data.source.ServiceTypeDataSource
import com.cynovio.holmes.data.source.TaskDataSource
import com.cynovio.holmes.model.repo.Task
import com.cynovio.holmes.presentation.tasklist.domain.TaskListItemViewModel

/**
 * Get all history task use case.
 */
class GetAllHistoryTaskUseCase(private val taskRepository: TaskDataSource,
                               serviceTypeRepository: ServiceTypeDataSource) :
        UseCaseNoPayload<UseCaseRequest<*>, UseCaseResponse<List<TaskListItemViewModel>>>() {

    /**
     * Created once from the service type source and reused for every execution.
     */
    private val transformer = TaskToTaskListItemViewModelTransformer(serviceTypeRepository)

    /**
     * Execute use case.
     */
    override fun executeUseCase() {
        taskRepository.findAllArchivedTask(object : LoadDataCallback<List<Task>> {
            override fun onSuccess(data: List<Task>?) {
                if (data != null) {
                    // The transformer does the conversion and calls the callback itself.
                    transformer.convertTasksToTaskListItems(data, useCaseCallback)
                } else {
                    // A null list is reported as a null response rather than an empty list, so
                    // callers must accept a null success value.
                    useCaseCallback?.onSuccess(null)
                }
            }

            override fun onFailure(e: Exception) {
                useCaseCallback?.onFailure(e)
            }
        })
    }
}

/*
 * Loads one task by id and turns it into a list-item view model. The transformer receives the use
 * case callback directly, so on success the transformer reports the result, not this class.
 * Missing tasks and lookup errors are reported here.
 */
package com.cynovio.holmes.domain.usecase.task

import com.cynovio.holmes.commons.data.source.LoadDataCallback
import com.cynovio.holmes.commons.usecase.UseCase
import com.cynovio.holmes.commons.usecase.UseCaseRequest
import com.cynovio.holmes.commons.usecase.UseCaseResponse
import com.cynovio.holmes.data.source.ServiceTypeDataSource
import com.cynovio.holmes.data.source.TaskDataSource
import com.cynovio.holmes.model.repo.Task
import com.cynovio.holmes.presentation.tasklist.domain.TaskListItemViewModel

class LoadTaskListUseCase(
    private val taskDataSource: TaskDataSource,
    serviceTypeDataSource: ServiceTypeDataSource
) : UseCase<UseCaseRequest<Int?>, UseCaseResponse<TaskListItemViewModel>>() {

    /**
     * Built once per instance from the service type source passed to the constructor.
     */
    private val transformer = TaskToTaskListItemViewModelTransformer(serviceTypeDataSource)

    override fun executeUseCase(requestValues: UseCaseRequest<Int?>) {
        // A null request value makes this cast throw before the data source is called.
        val taskId = requestValues.requestValue as Int
        taskDataSource.findByTaskId(taskId, object : LoadDataCallback<Task> {
            override fun onSuccess(data: Task?) {
                if (data != null) {
                    // No onSuccess call follows, because the transformer is left to complete the
                    // callback.
                    transformer.convertTaskToTaskListItem(data, useCaseCallback)
                } else {
                    useCaseCallback?.onFailure(Exception("Task not found"))
                }
            }

            // Lookup errors are forwarded without wrapping.
            override fun onFailure(exp: java.lang.Exception) {
                useCaseCallback?.onFailure(exp)
            }
        })
    }
}

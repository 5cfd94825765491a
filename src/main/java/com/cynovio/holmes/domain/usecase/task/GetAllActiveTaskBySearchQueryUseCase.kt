/*
 * Searches tasks by task number or display text under a list of filters, then turns the matches
 * into task list item view models. The data source answers through an anonymous LoadDataCallback.
 * A non-null list goes to the transformer together with the use case callback, so the transformer,
 * not this class, delivers the success response. A null list yields an empty response, and errors
 * pass straight through.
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

class GetAllActiveTaskBySearchQueryUseCase(private val taskDataSource: TaskDataSource,
                                           private val serviceTypeDataSource: ServiceTypeDataSource)
    : UseCase<UseCaseRequest<GetAllActiveTaskBySearchQueryUseCase.Request>, UseCaseResponse<List<TaskListItemViewModel>>>() {

    private val transformer: TaskToTaskListItemViewModelTransformer

    data class Request(var query: String, var filters: List<String>)

    /**
     * Built in init because it needs the constructor's service type data source; one instance
     * serves every execution of this use case.
     */
    init {
        transformer = TaskToTaskListItemViewModelTransformer(serviceTypeDataSource)
    }

    override fun executeUseCase(requestValues: UseCaseRequest<Request>) {
        val requestValue = requestValues.requestValue
        val query = requestValue.query
        val filters = requestValue.filters

        taskDataSource.findByTaskNumberOrDisplayText(query, filters, object: LoadDataCallback<List<Task>> {

            override fun onSuccess(data: List<Task>?) {
                if (data != null) {
                    transformer.convertTasksToTaskListItems(data, useCaseCallback)
                } else {
                    useCaseCallback?.onSuccess(UseCaseResponse(emptyList()))
                }
            }

            override fun onFailure(e: Exception) {
                useCaseCallback?.onFailure(e)
            }
        })
    }
}

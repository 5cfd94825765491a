/*
 * Loads every active task that matches a list of filters, logs how long the query took, and
 * converts the results to list item view models. executeUseCase starts a timer, passes the filters
 * to the task source, and hands a non-empty result to the transformer, which reports to the
 * caller.
 */
package com.cynovio.holmes.domain.usecase.task

import com.cynovio.holmes.commons.data.source.LoadDataCallback
import com.cynovio.holmes.commons.logs.DurationCalculator
import com.cynovio.holmes.commons.logs.Logger
import com.cynovio.holmes.commons.usecase.UseCase
import com.cynovio.holmes.commons.usecase.UseCaseRequest
import com.cynovio.holmes.commons.usecase.UseCaseResponse
import com.cynovio.holmes.data.source.ServiceTypeDataSource
import com.cynovio.holmes.data.source.TaskDataSource
import com.cynovio.holmes.model.repo.TaskInfo
import com.cynovio.holmes.presentation.tasklist.domain.TaskListItemViewModel

/**
 * Get all active task use case.
 */
class GetAllActiveTaskUseCase(private val taskRepository: TaskDataSource,
                              serviceTypeRepository: ServiceTypeDataSource) :
        UseCase<UseCaseRequest<Any>, UseCaseResponse<List<TaskListItemViewModel>>>() {

    private val transformer = TaskToTaskListItemViewModelTransformer(serviceTypeRepository)

    /**
     * Execute use case.
     */
    override fun executeUseCase(requestValues: UseCaseRequest<Any>) {

        val duration = DurationCalculator()
        // The timer starts before the query, so the logged duration covers the lookup up to the
        // moment its result arrives.
        duration.start()
        // The payload must be a list of strings; a payload that is not a List throws a
        // ClassCastException here, before any query runs.
        val filters = requestValues.requestValue as List<String>
        taskRepository.findAllActiveTask(filters, object : LoadDataCallback<List<TaskInfo>> {
            override fun onSuccess(data: List<TaskInfo>?) {
                // Null and empty results both produce an empty response, and the duration is
                // logged only when tasks were found.
                if (data != null && data.isNotEmpty()) {
                    Logger.i(TAG, "${data.size} tasks DB query duration: ${duration.end().formattedTime}")
                    transformer.convertTaskInfoToTaskListItems(data, useCaseCallback)
                } else {
                    useCaseCallback?.onSuccess(UseCaseResponse(emptyList()))
                }
            }

            override fun onFailure(e: Exception) {
                useCaseCallback?.onFailure(e)
            }
        })
    }

    companion object {
        /**
         * Log tag that identifies this use case in the timing message.
         */
        val TAG = GetAllActiveTaskUseCase::class.java.simpleName
    }
}

/*
 * Loads the active tasks of one service group through two chained asynchronous lookups and returns
 * them to the caller as list item view models. executeUseCase first asks the service type source
 * for the group's service types under the request filters. getTasksByServiceType then reduces
 * those types to a set of ids and asks the task source for active tasks of those types, using the
 * same filters. The transformer converts the tasks and reports the result. A failure at any step
 * goes to the same use case callback.
 */
package com.cynovio.holmes.domain.usecase.task

import com.cynovio.holmes.commons.data.source.LoadDataCallback
import com.cynovio.holmes.commons.usecase.UseCase
import com.cynovio.holmes.commons.usecase.UseCaseCallback
import com.cynovio.holmes.commons.usecase.UseCaseRequest
import com.cynovio.holmes.commons.usecase.UseCaseResponse
import com.cynovio.holmes.commons.util.collection.CollectionUtil
import com.cynovio.holmes.commons.util.collection.Transformer
import com.cynovio.holmes.data.source.ServiceTypeDataSource
import com.cynovio.holmes.data.source.TaskDataSource
import com.cynovio.holmes.model.repo.ServiceType
import com.cynovio.holmes.model.repo.Task
import com.cynovio.holmes.presentation.tasklist.domain.TaskListItemViewModel

/**
 * Get all active tasks by service group use case.
 */
class GetAllActiveTaskByServiceGroupUseCase(private val taskRepository: TaskDataSource,
                                            private val serviceTypeDataSource: ServiceTypeDataSource) :
        UseCase<UseCaseRequest<GetAllActiveTaskByServiceGroupUseCase.Request>, UseCaseResponse<List<TaskListItemViewModel>>>() {

    /**
     * Built once per use case instance and reused by every execution; it receives the same service
     * type source that the first lookup queries.
     */
    private val transformer = TaskToTaskListItemViewModelTransformer(serviceTypeDataSource)

    override fun executeUseCase(requestValues: UseCaseRequest<Request>) {
        val request = requestValues.requestValue
        // The request filters are applied twice: here to narrow the service types, and again to
        // the task query.
        serviceTypeDataSource.findServiceTypesByServiceGroup(
                request.serviceGroup, request.filters, object : LoadDataCallback<List<ServiceType>> {
            override fun onSuccess(data: List<ServiceType>?) {
                // A null list is reported as a failure. An empty list still goes on to the task
                // query, with an empty id set.
                if (data != null) {
                    getTasksByServiceType(data, request.filters, useCaseCallback)
                } else {
                    useCaseCallback?.onFailure(
                            Exception("No service types found for service group"))
                }
            }

            override fun onFailure(e: Exception) {
                useCaseCallback?.onFailure(e)
            }
        })
    }

    /**
     * Get tasks by service type.
     */
    private fun getTasksByServiceType(serviceTypes: List<ServiceType>,
                                      filters: List<String>,
                                      useCaseCallback: UseCaseCallback<UseCaseResponse<List<TaskListItemViewModel>>>?) {
        // Ids are collected into a set, so a repeated id is passed to the task query only once;
        // for example, types with ids a, b, a give {a, b}.
        val transform = CollectionUtil.transformToSet(serviceTypes,
                object : Transformer<String, ServiceType> {
                    override fun transform(objectToTransform: ServiceType): String? {
                        return objectToTransform.id
                    }
                })
        taskRepository.findAllActiveTaskByServiceTypes(transform, filters,
                object : LoadDataCallback<List<Task>> {
                    override fun onSuccess(data: List<Task>?) {
                        // Unlike the service type step, a null task list is not a failure here:
                        // the caller gets an empty response.
                        if (data != null) {
                            // Conversion and the final success or failure report are left to the
                            // transformer, which receives the caller's callback directly.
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

    /**
     * Request.
     */
    data class Request(var serviceGroup: String, var filters: List<String>)
}

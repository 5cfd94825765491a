/*
 * Fetches all task screens from the repository and hands them to the use case callback. A null or
 * empty result becomes a failure.
 */
package com.cynovio.holmes.domain.usecase.task

import com.cynovio.holmes.commons.data.source.LoadDataCallback
import com.cynovio.holmes.commons.usecase.UseCaseNoPayload
import com.cynovio.holmes.commons.usecase.UseCaseRequest
import com.cynovio.holmes.commons.usecase.UseCaseResponse
import com.cynovio.holmes.data.source.TaskScreenDataSource
import com.cynovio.holmes.model.repo.TaskScreen

class GetAllTaskScreenUseCase(
    private val taskRepository: TaskScreenDataSource

) : UseCaseNoPayload<UseCaseRequest<*>, UseCaseResponse<List<TaskScreen>>>() {



    override fun executeUseCase() {
        taskRepository.findAll(object : LoadDataCallback<List<TaskScreen>> {
            override fun onSuccess(data: List<TaskScreen>?) {
                // Callers can rely on a successful response never holding an empty list.
                if (data != null && data.isNotEmpty()) {
                    useCaseCallback?.onSuccess(UseCaseResponse(data))
                }else{
                    useCaseCallback?.onFailure(Exception("No task screen found"))
                }
            }

            // Repository errors reach the caller unchanged.
            override fun onFailure(e: Exception) {
                useCaseCallback?.onFailure(e)
            }

        })
    }
}

/*
 * Loads every service group and returns the list unchanged to the caller, or reports a failure.
 */
package com.cynovio.holmes.domain.usecase.task

import com.cynovio.holmes.commons.data.source.LoadDataCallback
import com.cynovio.holmes.commons.usecase.UseCaseNoPayload
import com.cynovio.holmes.commons.usecase.UseCaseRequest
import com.cynovio.holmes.commons.usecase.UseCaseResponse
import com.cynovio.holmes.data.source.ServiceGroupDataSource
import com.cynovio.holmes.model.repo.ServiceGroup

/**
 * Get all service group use case.
 */
class GetAllServiceGroupUseCase(private val serviceGroupRepository: ServiceGroupDataSource) :
        UseCaseNoPayload<UseCaseRequest<*>, UseCaseResponse<List<ServiceGroup>>>() {
    override fun executeUseCase() {
        // The callback is read once before the asynchronous call. Results go to the callback that
        // was set when execution started, even if the property changes afterwards.
        val callback = useCaseCallback
        serviceGroupRepository.findAllServiceGroups(object : LoadDataCallback<List<ServiceGroup>> {
            override fun onSuccess(data: List<ServiceGroup>?) {
                // Only a null list counts as a failure; an empty list is still reported as a
                // success.
                if (data != null) {
                    callback?.onSuccess(UseCaseResponse(data))
                } else {
                    callback?.onFailure(Exception("No available service group"))
                }
            }

            override fun onFailure(e: Exception) {
                // Errors from the repository are forwarded as they are.
                callback?.onFailure(e)
            }
        })
    }
}

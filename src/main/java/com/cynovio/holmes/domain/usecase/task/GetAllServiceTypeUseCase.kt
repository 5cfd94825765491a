/*
 * Loads every service type, then keeps only those the current task screen permits. The service
 * type lookup runs first. A non-empty result leads to a lookup of the task screen whose id is
 * stored in the session values. Each type is then checked with that screen's url through the
 * permission service. A null or empty service type list, or an error from either lookup, is
 * reported as failure. A filtered list that ends up empty is still reported as success.
 */
package com.cynovio.holmes.domain.usecase.task

import com.cynovio.holmes.commons.data.source.LoadDataCallback
import com.cynovio.holmes.commons.logs.Logger
import com.cynovio.holmes.commons.usecase.UseCaseNoPayload
import com.cynovio.holmes.commons.usecase.UseCaseRequest
import com.cynovio.holmes.commons.usecase.UseCaseResponse
import com.cynovio.holmes.data.source.ServiceTypeDataSource
import com.cynovio.holmes.data.source.SessionValuesDataSource
import com.cynovio.holmes.data.source.TaskScreenDataSource
import com.cynovio.holmes.model.repo.ServiceType
import com.cynovio.holmes.model.repo.TaskScreen
import com.cynovio.holmes.service.PermissionService

class GetAllServiceTypeUseCase(
    private val serviceTypeDataSource: ServiceTypeDataSource,
    private val sessionPreferences: SessionValuesDataSource,
    private val taskScreenDataSource: TaskScreenDataSource
) : UseCaseNoPayload<UseCaseRequest<*>, UseCaseResponse<List<ServiceType>>>() {

    /**
     * Used only when logging a failed task screen lookup.
     */
    private val TAG = GetAllServiceTypeUseCase::class.java.simpleName;

    /**
     * Each instance builds its own permission service, which checks every service type.
     */
    val permissionService = PermissionService()

    override fun executeUseCase() {
        serviceTypeDataSource.findAllServiceTypes(object : LoadDataCallback<List<ServiceType>> {
            override fun onSuccess(data: List<ServiceType>?) {
                if (data != null && data.isNotEmpty()) {
                    // The session must already hold a task screen id, since the !! throws before
                    // the lookup when it is null.
                    taskScreenDataSource.findById(sessionPreferences.taskScreenId!!, object : LoadDataCallback<TaskScreen> {
                        override fun onSuccess(taskScreen: TaskScreen?) {

                            // The filter keeps the source order: of three types with permission
                            // for only the second, the response holds just that one.
                            val validServiceTypes = data.filter { type ->
                                permissionService.hasPermissionForTaskScreen(taskScreen?.url!!, type.id)
                            }
                            useCaseCallback?.onSuccess(UseCaseResponse(validServiceTypes))
                        }

                        // The screen lookup failure is logged here, then passed on unchanged.
                        override fun onFailure(e: Exception) {
                            Logger.e(TAG, "Error while querying for Taskscreen.", e)
                            useCaseCallback?.onFailure(e)
                        }
                    })
                }else{
                    // Null and empty lists both end up here.
                    useCaseCallback?.onFailure(Exception("No service "))
                }
            }

            // A service type lookup error is forwarded without logging.
            override fun onFailure(e: Exception) {
                useCaseCallback?.onFailure(e)
            }

        })
    }
}

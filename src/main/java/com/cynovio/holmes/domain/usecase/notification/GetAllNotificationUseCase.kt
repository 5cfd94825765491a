/*
 * Loads every stored notification and passes the list to the caller wrapped in a UseCaseResponse.
 * It takes no request payload: executeUseCase starts the query on NotificationDataSource directly.
 * Its callback forwards either the list or the exception to useCaseCallback, which must be set
 * before execution because it is dereferenced with !!.
 */
package com.cynovio.holmes.domain.usecase.notification

import com.cynovio.holmes.commons.data.source.LoadDataCallback
import com.cynovio.holmes.commons.usecase.UseCaseNoPayload
import com.cynovio.holmes.commons.usecase.UseCaseRequest
import com.cynovio.holmes.commons.usecase.UseCaseResponse
import com.cynovio.holmes.data.source.NotificationDataSource
import com.cynovio.holmes.model.repo.Notification

class GetAllNotificationUseCase(

    private val notificationDataSource: NotificationDataSource

) : UseCaseNoPayload<UseCaseRequest<*>, UseCaseResponse<List<Notification>>>() {

    override fun executeUseCase() {

        notificationDataSource.findAllNotifications(

            object : LoadDataCallback<List<Notification>> {

                override fun onSuccess(data: List<Notification>?) {

                    useCaseCallback!!.onSuccess(
                        UseCaseResponse(data!!)
                    )
                }

                override fun onFailure(e: Exception) {

                    useCaseCallback!!.onFailure(e)
                }
            }
        )
    }
}

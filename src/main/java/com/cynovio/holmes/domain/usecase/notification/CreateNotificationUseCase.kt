/*
 * Stores a notification after linking it to the task screen found by its URL. executeUseCase reads
 * the Request and asks TaskScreenDataSource for the screen that matches the request's screen URL.
 * In the lookup callback it copies the screen's id into the notification's screenId and then hands
 * the notification to NotificationDataSource. The caller gets a null success response only after
 * that write call returns.
 */
package com.cynovio.holmes.domain.usecase.notification

import com.cynovio.holmes.commons.data.source.LoadDataCallback
import com.cynovio.holmes.commons.logs.Logger
import com.cynovio.holmes.commons.usecase.UseCase
import com.cynovio.holmes.commons.usecase.UseCaseRequest
import com.cynovio.holmes.commons.usecase.UseCaseResponse
import com.cynovio.holmes.data.source.NotificationDataSource
import com.cynovio.holmes.data.source.TaskScreenDataSource
import com.cynovio.holmes.model.repo.Notification
import com.cynovio.holmes.model.repo.TaskScreen

/**
 * Use case used to insert a notification into local DB and return the response
 *
 *
 * In case of error retrieving the [TaskScreen] we just log the error here but we don't call the use case callback.
 */
class CreateNotificationUseCase(
    private val notificationDataSource: NotificationDataSource,
    private val taskScreenDataSource: TaskScreenDataSource
) : UseCase<UseCaseRequest<CreateNotificationUseCase.Request>, UseCaseResponse<Notification>>() {

    companion object {
        /**
         * Tag passed to Logger when the screen lookup fails.
         */
        internal val TAG = "CreateNotificationUseCase"
    }

    /**
     * Mutable holder filled through its setters before execution. Both fields stay null until set,
     * and executeUseCase needs both the notification and the screen URL.
     */
    class Request {
        private var notification: Notification? = null
        private var screenUrl: String? = null

        fun setNotification(notification: Notification) {
            this.notification = notification
        }

        fun setScreenUrl(screenUrl: String) {
            this.screenUrl = screenUrl
        }

        fun getNotification(): Notification? = notification

        fun getScreenUrl(): String? = screenUrl
    }

    override fun executeUseCase(requestValues: UseCaseRequest<Request>) {
        val request = requestValues.requestValue
        // A request without a notification is skipped with no lookup and no callback.
        if (request.getNotification() != null) {
            try {

                // A null screen URL makes the !! throw here, and the catch below reports it
                // through onFailure.
                taskScreenDataSource.findByUrl(request.getScreenUrl()!!, object : LoadDataCallback<TaskScreen?> {
                    override fun onSuccess(data: TaskScreen?) {
                        if (data != null) {
                            // The screen id is set before createNotification, so the notification
                            // that is stored carries it.
                            request.getNotification()?.screenId = data.id
                            notificationDataSource.createNotification(request.getNotification()!!)
                            useCaseCallback!!.onSuccess(null)
                        }
                    }

                    override fun onFailure(e: Exception) {
                        Logger.e(TAG, "Failed to retrieve TaskScreen by URL.", e)
                    }
                })
            } catch (e: Exception) {
                useCaseCallback!!.onFailure(e)
            }

        }
    }
}

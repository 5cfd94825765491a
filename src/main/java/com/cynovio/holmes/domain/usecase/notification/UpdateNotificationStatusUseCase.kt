/*
 * Sets the clickable flag and status of the notification rows that match a reference id.
 * executeUseCase turns the Request into a raw UPDATE statement with createQuery and passes it to
 * NotificationDataSource.updateStatusByReferenceId. That call's callback reports success with a
 * null response or forwards the exception. A null request produces no query and no callback.
 */
package com.cynovio.holmes.domain.usecase.notification

import com.cynovio.holmes.commons.data.source.LoadDataCallback
import com.cynovio.holmes.commons.usecase.UseCase
import com.cynovio.holmes.commons.usecase.UseCaseRequest
import com.cynovio.holmes.commons.usecase.UseCaseResponse
import com.cynovio.holmes.data.source.NotificationDataSource
import java.text.MessageFormat

/**
 * Update the notification status by setting the clickable state and the status
 */
class UpdateNotificationStatusUseCase(

    private val notificationDataSource: NotificationDataSource

) : UseCase<UseCaseRequest<UpdateNotificationStatusUseCase.Request>, UseCaseResponse<*>>() {

    override fun executeUseCase(

        requestValues : UseCaseRequest<Request>

    ) {

        val request = requestValues.requestValue

        if (request != null) {

            val query = createQuery(request)

            notificationDataSource.updateStatusByReferenceId(

                query,

                object : LoadDataCallback<Void?> {

                    override fun onSuccess(data: Void?) {

                        useCaseCallback!!.onSuccess(null)
                    }

                    override fun onFailure(e: Exception) {

                        useCaseCallback!!.onFailure(e)
                    }
                }
            )
        }
    }

    private fun createQuery(request: Request): String {

        // Single quotes are doubled so the values stay inside their SQL string literals
        val referenceId = "'" + request.getReferenceId()?.replace("'", "''") + "'"

        // The status is escaped the same way, so a status of it's becomes 'it''s'.
        val status = "'" + request.getStatus()?.replace("'", "''") + "'"

        // isClickable must be set on the request, because a null value throws here before any
        // query is sent.
        val isClickable = request.getIsClickable()!!

        // true becomes 1 and false becomes 0. For example, clickable true, status READ and
        // reference id 42 give UPDATE notification set isClickable = 1 , status = 'READ' WHERE
        // referenceId = '42'.
        return MessageFormat.format(
            "UPDATE notification set isClickable = {0} , status = {1} WHERE referenceId = {2} ",
            if (isClickable) 1 else 0, status, referenceId
        )
    }

    /**
     * Mutable holder filled through its setters. Every field stays null until it is set.
     */
    class Request {

        private var status: String? = null
        private var referenceId: String? = null
        private var isClickable: Boolean? = null

        fun setStatus(status: String) {
            this.status = status
        }

        fun setReferenceId(referenceId: String) {
            this.referenceId = referenceId
        }

        fun setIsClickable(isClickable: Boolean?) {
            this.isClickable = isClickable
        }

        fun getStatus(): String? = status

        fun getReferenceId(): String? = referenceId

        fun getIsClickable(): Boolean? = isClickable
    }
}

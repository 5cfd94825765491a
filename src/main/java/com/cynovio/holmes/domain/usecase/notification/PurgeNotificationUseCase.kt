/*
 * Deletes notifications older than the validity period, in days, read from RemoteConfigDataSource.
 * executeUseCase builds a raw DELETE statement from that period and hands it to
 * NotificationDataSource.purgeNotifications. The callback then reports success with a null
 * response or passes the exception on.
 */
package com.cynovio.holmes.domain.usecase.notification

import com.cynovio.holmes.commons.data.source.LoadDataCallback
import com.cynovio.holmes.commons.usecase.UseCaseNoPayload
import com.cynovio.holmes.commons.usecase.UseCaseRequest
import com.cynovio.holmes.commons.usecase.UseCaseResponse
import com.cynovio.holmes.data.source.NotificationDataSource
import com.cynovio.holmes.data.source.RemoteConfigDataSource
import com.cynovio.holmes.util.DateTimeUtil
import java.text.MessageFormat
import java.util.Calendar
import java.util.Date

class PurgeNotificationUseCase(

    private val notificationDataSource: NotificationDataSource,
    private val remoteConfigDataSource: RemoteConfigDataSource

) : UseCaseNoPayload<UseCaseRequest<*>, UseCaseResponse<*>>() {

    companion object {

        private const val TAG = "PurgeNotificationUseCase"
    }

    override fun executeUseCase() {

        // A period of zero or less turns purging off, so no query runs and the callback is not
        // called.
        if (remoteConfigDataSource.notificationDaysValidity > 0) {

            val query = createQuery()

            notificationDataSource.purgeNotifications(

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

    private fun createQuery(): String {

        val now = Date()
        val calendar = Calendar.getInstance()

        calendar.time = now

        // Moves the current time back by the period in whole days. For example, a period of 30
        // read at noon today gives noon 30 days ago, and rows created before that instant are
        // deleted.
        calendar.add(Calendar.DATE, -1 * remoteConfigDataSource.notificationDaysValidity)

        // The cutoff is written with the app's mobile date-time format, so it is compared as that
        // formatted text.
        val purgeDate = DateTimeUtil.MOBILE_DATE_TIME_FORMAT.format(calendar.time)

        // The formatted date is wrapped in single quotes, so it enters the statement as a string
        // literal compared against dateCreated.
        return MessageFormat.format(
            "DELETE FROM notification WHERE dateCreated < {0}",
            "'$purgeDate'"
        )
    }
}

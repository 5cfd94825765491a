/*
 * Sends the request's GoogleRegistration to the users data source unless the session flag
 * isFcmRegistionSentToWeb says it was already sent, and records the outcome in that flag. The use
 * case is itself the LoadDataCallback passed to updateFcmRegistration, so its own onSuccess and
 * onFailure are what set or clear the flag.
 */
package com.cynovio.holmes.domain.usecase.fcm

import com.cynovio.holmes.commons.data.source.LoadDataCallback
import com.cynovio.holmes.commons.usecase.UseCase
import com.cynovio.holmes.commons.usecase.UseCaseRequest
import com.cynovio.holmes.commons.usecase.UseCaseResponse
import com.cynovio.holmes.data.source.SessionValuesDataSource
import com.cynovio.holmes.data.source.UsersDataSource
import com.cynovio.holmes.model.GoogleRegistration

class RegisterFcmToWebUseCase constructor(private val sessionValuesDataSource: SessionValuesDataSource, private val usersDataSource: UsersDataSource) : UseCase<UseCaseRequest<GoogleRegistration>, UseCaseResponse<Void>>(), LoadDataCallback<Void> {

    override fun executeUseCase(requestValues: UseCaseRequest<GoogleRegistration>) {
        if (!sessionValuesDataSource.isFcmRegistionSentToWeb)
            usersDataSource.updateFcmRegistration(requestValues.requestValue, this)
    }

    override fun onSuccess(data: Void?) {
        sessionValuesDataSource.isFcmRegistionSentToWeb = true
    }

    /**
     * Clearing the flag lets the next execution try the update again.
     */
    override fun onFailure(e: Exception) {
        sessionValuesDataSource.isFcmRegistionSentToWeb = false
    }
}

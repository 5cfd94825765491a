/*
 * Fetches the user's contacts through the contact data source and wraps a delivered list in a
 * UseCaseResponse for the use case callback. The null-safe calls mean that, if no callback is set,
 * both outcomes are silently dropped.
 */
package com.cynovio.holmes.domain.usecase.message

import com.cynovio.holmes.commons.data.source.LoadDataCallback
import com.cynovio.holmes.commons.usecase.UseCaseNoPayload
import com.cynovio.holmes.commons.usecase.UseCaseRequest
import com.cynovio.holmes.commons.usecase.UseCaseResponse
import com.cynovio.holmes.data.source.UserContactDataSource
import com.cynovio.holmes.model.repo.UserContact

class DownloadContactsUseCase(private val userContactDataSource: UserContactDataSource)
    : UseCaseNoPayload<UseCaseRequest<*>, UseCaseResponse<List<UserContact>>>() {

    /**
     * Executes the use case.
     *
     */
    override fun executeUseCase() {
        userContactDataSource.downloadContacts(
                object : LoadDataCallback<List<UserContact>> {
                    override fun onFailure(e: Exception) {
                        useCaseCallback?.onFailure(e)
                    }

                    override fun onSuccess(data: List<UserContact>?) {
                        // A null list produces no callback at all, so the caller hears of neither
                        // success nor failure in that case; an empty list is still delivered as a
                        // success.
                        data?.let {
                            useCaseCallback?.onSuccess(UseCaseResponse(it))
                        }
                    }
                }
        )
    }
}

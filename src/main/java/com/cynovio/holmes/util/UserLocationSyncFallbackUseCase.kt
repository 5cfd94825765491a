/*
 * Takes no payload and fails each location sync run, citing a null usersDataSource in the
 * exception.
 */
package com.cynovio.holmes.util

import com.cynovio.holmes.commons.usecase.UseCaseNoPayload
import com.cynovio.holmes.commons.usecase.UseCaseRequest
import com.cynovio.holmes.commons.usecase.UseCaseResponse

internal class UserLocationSyncFallbackUseCase internal constructor() : UseCaseNoPayload<UseCaseRequest<*>, UseCaseResponse<Void>>() {

    /**
     * Does nothing observable if no callback is set.
     */
    override fun executeUseCase() {
        useCaseCallback?.onFailure(Exception("UserLocationSyncUseCase creation failed, usersDataSource is null"))
    }
}

/*
 * Takes no payload and fails each notification purge attempt by passing an exception to the
 * callback.
 */
package com.cynovio.holmes.util

import com.cynovio.holmes.commons.usecase.UseCaseNoPayload
import com.cynovio.holmes.commons.usecase.UseCaseRequest
import com.cynovio.holmes.commons.usecase.UseCaseResponse

internal class PurgeNotificationFallbackUseCase internal constructor() : UseCaseNoPayload<UseCaseRequest<*>, UseCaseResponse<*>>() {

    /**
     * No purge happens here, and a null callback means nothing is reported.
     */
    override fun executeUseCase() {
        useCaseCallback?.onFailure(Exception("PurgeNotificationUseCase creation failed, one of the dependencies is null"))
    }
}

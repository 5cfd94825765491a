/*
 * Takes no payload and reports failure on each run, so no Notification list is ever delivered.
 */
package com.cynovio.holmes.util

import com.cynovio.holmes.commons.usecase.UseCaseNoPayload
import com.cynovio.holmes.commons.usecase.UseCaseRequest
import com.cynovio.holmes.commons.usecase.UseCaseResponse
import com.cynovio.holmes.model.repo.Notification

internal class GetAllNotificationFallbackUseCase internal constructor() : UseCaseNoPayload<UseCaseRequest<*>, UseCaseResponse<List<Notification>>>() {

    /**
     * The message says a dependency was null, and the callback must be set before the run or the
     * failure is dropped.
     */
    override fun executeUseCase() {
        useCaseCallback?.onFailure(Exception("GetAllNotificationUseCase creation failed, one of the dependencies is null"))
    }
}

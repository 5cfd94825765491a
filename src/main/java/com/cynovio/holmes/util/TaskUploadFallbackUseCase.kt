/*
 * Takes no payload and fails on each upload run, so no TaskUploadUseCaseResponse ever reaches the
 * caller.
 */
package com.cynovio.holmes.util

import com.cynovio.holmes.commons.usecase.UseCaseNoPayload
import com.cynovio.holmes.commons.usecase.UseCaseRequest
import com.cynovio.holmes.commons.usecase.UseCaseResponse
import com.cynovio.holmes.domain.usecase.task.TaskUploadUseCase

internal class TaskUploadFallbackUseCase internal constructor()
    : UseCaseNoPayload<UseCaseRequest<Void>, UseCaseResponse<TaskUploadUseCase.TaskUploadUseCaseResponse>>() {

    /**
     * The exception cites a missing dependency, and without a registered callback the run ends
     * with no signal at all.
     */
    override fun executeUseCase() {
        useCaseCallback?.onFailure(Exception("TaskUploadUseCase creation failed, one of the dependencies is missing"))
    }
}

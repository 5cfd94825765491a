/*
 * Fails every task-load request with an exception and never produces a LoadTaskUseCase.Response.
 */
package com.cynovio.holmes.util

import com.cynovio.holmes.commons.usecase.UseCase
import com.cynovio.holmes.commons.usecase.UseCaseRequest
import com.cynovio.holmes.commons.usecase.UseCaseResponse
import com.cynovio.holmes.domain.usecase.task.LoadTaskUseCase

internal class LoadTaskFallbackUseCase internal constructor()
    : UseCase<UseCaseRequest<LoadTaskUseCase.Request>, UseCaseResponse<LoadTaskUseCase.Response>>() {

    /**
     * The LoadTaskUseCase.Request fields are not read, and if no callback is attached, the safe
     * call drops the failure silently.
     */
    override fun executeUseCase(requestValues: UseCaseRequest<LoadTaskUseCase.Request>) {
        useCaseCallback?.onFailure(Exception("LoadTaskUseCase creation failed, one of the dependencies is missing"))
    }
}

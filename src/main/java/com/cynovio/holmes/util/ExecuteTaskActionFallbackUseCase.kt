/*
 * Fails every task-action execution request: no action is performed and no
 * ExecuteTaskActionUseCase.Response is returned.
 */
package com.cynovio.holmes.util

import com.cynovio.holmes.commons.usecase.UseCase
import com.cynovio.holmes.commons.usecase.UseCaseRequest
import com.cynovio.holmes.commons.usecase.UseCaseResponse
import com.cynovio.holmes.domain.usecase.task.ExecuteTaskActionUseCase

internal class ExecuteTaskActionFallbackUseCase internal constructor()
    : UseCase<UseCaseRequest<ExecuteTaskActionUseCase.Request>, UseCaseResponse<ExecuteTaskActionUseCase.Response>>() {

    /**
     * Because onFailure is reached through a safe call, running this without a callback gives no
     * output and raises no error.
     */
    override fun executeUseCase(requestValues: UseCaseRequest<ExecuteTaskActionUseCase.Request>) {
        useCaseCallback?.onFailure(Exception("ExecuteTaskActionUseCase creation failed, one of the dependencies is missing"))
    }
}

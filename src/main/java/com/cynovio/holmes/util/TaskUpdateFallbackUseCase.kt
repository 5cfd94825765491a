/*
 * Fails every task-update request, and the Task passed in is neither modified nor echoed back as
 * the Task response.
 */
package com.cynovio.holmes.util

import com.cynovio.holmes.commons.usecase.UseCase
import com.cynovio.holmes.commons.usecase.UseCaseRequest
import com.cynovio.holmes.commons.usecase.UseCaseResponse
import com.cynovio.holmes.model.repo.Task

internal class TaskUpdateFallbackUseCase internal constructor()
    : UseCase<UseCaseRequest<Task>, UseCaseResponse<Task>>() {

    /**
     * The failure is reported only when useCaseCallback is non-null.
     */
    override fun executeUseCase(requestValues: UseCaseRequest<Task>) {
        useCaseCallback?.onFailure(Exception("TaskUpdateUseCase creation failed, one of the dependencies is missing"))
    }
}

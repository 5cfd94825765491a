/*
 * Makes every task-creation request fail through the callback, and no CreateTaskUseCase.Response
 * is ever built.
 */
package com.cynovio.holmes.util

import com.cynovio.holmes.commons.usecase.UseCase
import com.cynovio.holmes.commons.usecase.UseCaseRequest
import com.cynovio.holmes.commons.usecase.UseCaseResponse
import com.cynovio.holmes.domain.usecase.task.CreateTaskUseCase

internal class CreateTaskFallbackUseCase internal constructor()
    : UseCase<UseCaseRequest<CreateTaskUseCase.Request>, UseCaseResponse<CreateTaskUseCase.Response>>() {

    /**
     * The message names CreateTaskUseCase and a missing dependency, and the request itself is not
     * inspected.
     */
    override fun executeUseCase(requestValues: UseCaseRequest<CreateTaskUseCase.Request>) {
        useCaseCallback?.onFailure(Exception("CreateTaskUseCase creation failed, one of the dependencies is missing"))
    }
}

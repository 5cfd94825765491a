/*
 * Fails every undo request through the callback, and since the response type is Void, this failure
 * is all a caller gets from it.
 */
package com.cynovio.holmes.util

import com.cynovio.holmes.commons.usecase.UseCase
import com.cynovio.holmes.commons.usecase.UseCaseRequest
import com.cynovio.holmes.commons.usecase.UseCaseResponse
import com.cynovio.holmes.domain.usecase.task.UndoActionUseCase

internal class UndoActionFallbackUseCase internal constructor()
    : UseCase<UseCaseRequest<UndoActionUseCase.Request>, UseCaseResponse<Void>>() {

    /**
     * The UndoActionUseCase.Request is ignored, and a null callback drops the failure.
     */
    override fun executeUseCase(requestValues: UseCaseRequest<UndoActionUseCase.Request>) {
        useCaseCallback?.onFailure(Exception("UndoActionUseCase creation failed, one of the dependencies is missing"))
    }
}

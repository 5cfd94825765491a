/*
 * Fails every attachment lookup: the Int in the request is ignored, so any value gets the same
 * exception and no TaskAttachment list.
 */
package com.cynovio.holmes.util

import com.cynovio.holmes.commons.usecase.UseCase
import com.cynovio.holmes.commons.usecase.UseCaseRequest
import com.cynovio.holmes.commons.usecase.UseCaseResponse
import com.cynovio.holmes.model.repo.TaskAttachment

internal class GetAttachmentByTaskIdFallbackUseCase internal constructor() :
        UseCase<UseCaseRequest<Int>, UseCaseResponse<List<TaskAttachment>>>() {

    /**
     * The failure reaches the caller only when useCaseCallback is non-null.
     */
    override fun executeUseCase(requestValues: UseCaseRequest<Int>) {
        useCaseCallback?.onFailure(Exception("GetAttachmentByTaskIdUseCase creation failed, one of the dependencies is null"))
    }
}

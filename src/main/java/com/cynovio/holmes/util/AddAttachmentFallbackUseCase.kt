/*
 * Fails every attachment-adding request with an exception and never produces a TaskAttachment
 * response.
 */
package com.cynovio.holmes.util

import com.cynovio.holmes.commons.usecase.UseCase
import com.cynovio.holmes.commons.usecase.UseCaseRequest
import com.cynovio.holmes.commons.usecase.UseCaseResponse
import com.cynovio.holmes.model.repo.TaskAttachment

internal class AddAttachmentFallbackUseCase internal constructor() : UseCase<UseCaseRequest<TaskAttachment>, UseCaseResponse<TaskAttachment>>() {

    /**
     * The request is ignored, and if no callback is set, the safe call means nothing is reported
     * at all.
     */
    override fun executeUseCase(requestValues: UseCaseRequest<TaskAttachment>) {
        useCaseCallback?.onFailure(Exception("AddAttachmentUseCase creation failed, one of the dependencies is null"))
    }
}

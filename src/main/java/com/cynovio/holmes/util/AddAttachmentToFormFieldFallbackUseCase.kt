/*
 * Answers every FormField attachment request with a failure, and no success response is ever sent.
 */
package com.cynovio.holmes.util

import com.cynovio.holmes.commons.usecase.UseCase
import com.cynovio.holmes.commons.usecase.UseCaseRequest
import com.cynovio.holmes.commons.usecase.UseCaseResponse
import com.cynovio.holmes.model.repo.FormField

internal class AddAttachmentToFormFieldFallbackUseCase internal constructor() : UseCase<UseCaseRequest<FormField>, UseCaseResponse<Void>>() {

    /**
     * The FormField payload is never read, and the exception is delivered only when
     * useCaseCallback is non-null.
     */
    override fun executeUseCase(requestValues: UseCaseRequest<FormField>) {
        useCaseCallback?.onFailure(Exception("AddAttachmentToFormFieldUseCase creation failed, one of the dependencies is null."))
    }
}

/*
 * Fails every form-field save request, so callers expecting an updated FormSectionModel get an
 * exception instead, and this class writes no fields.
 */
package com.cynovio.holmes.util

import com.cynovio.holmes.commons.usecase.UseCase
import com.cynovio.holmes.commons.usecase.UseCaseRequest
import com.cynovio.holmes.commons.usecase.UseCaseResponse
import com.cynovio.holmes.domain.usecase.form.SaveFormFieldsUseCase
import com.cynovio.holmes.presentation.taskdetail.model.FormSectionModel

internal class SaveFormFieldsFallbackUseCase internal constructor() : UseCase<UseCaseRequest<SaveFormFieldsUseCase.Request>, UseCaseResponse<FormSectionModel>>() {

    /**
     * The Request payload is ignored, and the exception is lost if useCaseCallback is null.
     */
    override fun executeUseCase(requestValues: UseCaseRequest<SaveFormFieldsUseCase.Request>) {
        useCaseCallback?.onFailure(Exception("SaveFormFieldsUseCase creation failed, one of the dependencies is null."))
    }
}

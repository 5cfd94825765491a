/*
 * Rejects every remark-adding request by reporting an exception through the callback instead of
 * producing a Remark.
 */
package com.cynovio.holmes.util

import com.cynovio.holmes.commons.usecase.UseCase
import com.cynovio.holmes.commons.usecase.UseCaseRequest
import com.cynovio.holmes.commons.usecase.UseCaseResponse
import com.cynovio.holmes.domain.usecase.remarks.AddRemarksUseCase
import com.cynovio.holmes.model.repo.Remark

internal class AddRemarksFallbackUseCase internal constructor() :
        UseCase<UseCaseRequest<AddRemarksUseCase.Request>, UseCaseResponse<Remark>>() {

    /**
     * Nothing in the AddRemarksUseCase.Request is read, so any request, including a malformed one,
     * gets the same failure message.
     */
    override fun executeUseCase(requestValues: UseCaseRequest<AddRemarksUseCase.Request>) {
        useCaseCallback?.onFailure(Exception("AddRemarksUseCase creation failed, one of the dependencies is missing"))
    }
}

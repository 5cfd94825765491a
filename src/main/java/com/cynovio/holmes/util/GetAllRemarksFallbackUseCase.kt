/*
 * Fails every request for remarks, whatever Int the request carries, and never returns a Remark
 * list.
 */
package com.cynovio.holmes.util

import com.cynovio.holmes.commons.usecase.UseCase
import com.cynovio.holmes.commons.usecase.UseCaseRequest
import com.cynovio.holmes.commons.usecase.UseCaseResponse
import com.cynovio.holmes.model.repo.Remark

internal class GetAllRemarksFallbackUseCase internal constructor() :
        UseCase<UseCaseRequest<Int>, UseCaseResponse<List<Remark>>>() {

    /**
     * With a null useCaseCallback, this method does nothing observable.
     */
    override fun executeUseCase(requestValues: UseCaseRequest<Int>) {
        useCaseCallback?.onFailure(Exception("GetAllRemarksUseCase creation failed, one of the dependencies is missing"))
    }
}

/*
 * Fails every archive request whatever its payload type, since the star-projected request is never
 * read.
 */
package com.cynovio.holmes.util

import com.cynovio.holmes.commons.usecase.UseCase
import com.cynovio.holmes.commons.usecase.UseCaseRequest
import com.cynovio.holmes.commons.usecase.UseCaseResponse

internal class TaskArchiveFallbackUseCase internal constructor() : UseCase<UseCaseRequest<*>, UseCaseResponse<Void>>() {

    /**
     * Nothing is reported when useCaseCallback is null.
     */
    override fun executeUseCase(requestValues: UseCaseRequest<*>) {
        useCaseCallback?.onFailure(Exception("TaskArchiveUseCase creation failed, one of the dependency is missing"))
    }
}

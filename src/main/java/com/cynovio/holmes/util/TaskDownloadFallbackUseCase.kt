/*
 * Fails every task-download request for any String given, and unlike the other fallbacks in this
 * package the class is public, with only its constructor internal.
 */
package com.cynovio.holmes.util

import com.cynovio.holmes.commons.usecase.UseCase
import com.cynovio.holmes.commons.usecase.UseCaseRequest
import com.cynovio.holmes.commons.usecase.UseCaseResponse
import com.cynovio.holmes.domain.usecase.task.TaskDownloadUseCase

class TaskDownloadFallbackUseCase internal constructor()
    : UseCase<UseCaseRequest<String>, UseCaseResponse<TaskDownloadUseCase.Response>>() {

    /**
     * The String payload is never read, and the failure is reported only if a callback is set.
     */
    override fun executeUseCase(requestValues: UseCaseRequest<String>) {
        useCaseCallback?.onFailure(Exception("TaskDownloadUseCase creation failed, one of the dependencies is missing"))
    }
}

/*
 * Fails every task-delete request through the callback and produces no TaskDeleteUseCase.Response.
 */
package com.cynovio.holmes.util

import com.cynovio.holmes.commons.usecase.UseCase
import com.cynovio.holmes.commons.usecase.UseCaseRequest
import com.cynovio.holmes.commons.usecase.UseCaseResponse
import com.cynovio.holmes.domain.usecase.task.TaskDeleteUseCase

internal class TaskDeleteFallbackUseCase internal constructor()
    : UseCase<UseCaseRequest<TaskDeleteUseCase.Request>, UseCaseResponse<TaskDeleteUseCase.Response>>() {

    /**
     * The message names a null taskDataSource rather than a general missing dependency, the
     * request is not inspected, and a null callback suppresses the report.
     */
    override fun executeUseCase(requestValues: UseCaseRequest<TaskDeleteUseCase.Request>) {
        useCaseCallback?.onFailure(Exception("TaskArchiveUseCase creation failed, taskDataSource is null"))
    }
}

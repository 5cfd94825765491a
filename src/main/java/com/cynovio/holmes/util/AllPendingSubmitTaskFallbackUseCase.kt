/*
 * Takes no payload and fails on each run, so a caller expecting the pending-submit task list gets
 * an exception and no list items.
 */
package com.cynovio.holmes.util

import com.cynovio.holmes.commons.usecase.UseCaseNoPayload
import com.cynovio.holmes.commons.usecase.UseCaseRequest
import com.cynovio.holmes.commons.usecase.UseCaseResponse
import com.cynovio.holmes.presentation.tasklist.domain.TaskListItemViewModel

internal class AllPendingSubmitTaskFallbackUseCase internal constructor()
    : UseCaseNoPayload<UseCaseRequest<*>, UseCaseResponse<List<TaskListItemViewModel>>>() {

    /**
     * Nothing is reported when no callback is registered.
     */
    override fun executeUseCase() {
        useCaseCallback?.onFailure(Exception("GetAllPendingSubmitTaskUseCase creation failed, one of the dependencies is missing"))
    }
}

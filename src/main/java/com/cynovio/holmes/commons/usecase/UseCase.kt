/*
 * A use case that runs as a Runnable; when requestValues is null, run does nothing and no callback
 * fires.
 */
package com.cynovio.holmes.commons.usecase

abstract class UseCase<Q : UseCaseRequest<*>, P : UseCaseResponse<*>> : BaseUseCase<Q, P>(),
    Runnable {

    abstract fun executeUseCase(requestValues: Q)

    override fun run() {
        requestValues?.let {
            executeUseCase(it)
        }
    }

}

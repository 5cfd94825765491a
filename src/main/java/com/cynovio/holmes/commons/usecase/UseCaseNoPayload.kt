package com.cynovio.holmes.commons.usecase

/**
 * A use case that does not need any extra payload in order to be executed.
 */
abstract class UseCaseNoPayload<Q : UseCaseRequest<*>, P : UseCaseResponse<*>> : BaseUseCase<Q, P>(),
    Runnable {

    abstract fun executeUseCase()

    /**
     * Runs without checking requestValues, unlike UseCase.
     */
    override fun run() {
        executeUseCase()
    }
}

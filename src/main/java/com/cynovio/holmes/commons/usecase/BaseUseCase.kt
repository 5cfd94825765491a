package com.cynovio.holmes.commons.usecase

abstract class BaseUseCase<Q : UseCaseRequest<*>, P : UseCaseResponse<*>> {

    var requestValues: Q? = null

    private var callback: UseCaseCallback<P>? = null

    /**
     * The contravariant callback is cast to the exact type; this holds because a callback only
     * consumes P.
     */
    fun setUseCaseCallback(useCaseCallback: UseCaseCallback<in P>?) {
        @Suppress("UNCHECKED_CAST")
        this.callback = useCaseCallback as UseCaseCallback<P>?
    }

    /**
     * Never null: with no callback set, results are silently dropped.
     */
    val useCaseCallback: UseCaseCallback<P>
        get() = callback ?: DummyUseCaseCallback()

    class DummyUseCaseCallback<P> : UseCaseCallback<P> {

        override fun onSuccess(response: P?) {
        }

        override fun onFailure(error: Exception) {
        }

    }

}

/*
 * Dispatches use cases to a UseCaseScheduler and routes their results back to callers. The
 * callback-taking execute overloads write request values and a wrapped callback onto the use case
 * object, then hand it to the scheduler as a Runnable. The use case later calls its
 * useCaseCallback, and the wrapper forwards through the scheduler's notifyResponse or onError, so
 * the scheduler decides where delivery happens. The lambda and suspending overloads build a
 * UseCaseCallback and reuse the callback-taking execute. The companion keeps a process-wide
 * instance.
 */
package com.cynovio.holmes.commons.usecase

import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.suspendCancellableCoroutine

class UseCaseHandler
private constructor(private val useCaseScheduler: UseCaseScheduler) {

    fun <Q : UseCaseRequest<*>, P : UseCaseResponse<*>> execute(
        useCase: UseCase<Q, P>, values: Q,
        callback: UseCaseCallback<in P>
    ) {
        // Values and callback are stored on the use case itself, so a second execute on the same
        // instance before it runs replaces those of the first.
        useCase.requestValues = values
        // Wrapping sends the result through the scheduler, instead of reaching the callback on
        // whatever thread the use case finished on.
        useCase.setUseCaseCallback(UiCallbackWrapper(callback))

        useCaseScheduler.execute(useCase)
    }

    // Either lambda may be null, and then that outcome is dropped.
    fun <Q : UseCaseRequest<*>, P : UseCaseResponse<*>> execute(
        useCase: UseCase<Q, P>,
        values: Q,
        onSuccess: ((P?) -> Unit)? = null,
        onFailure: ((Exception) -> Unit)? = null
    ) {
        execute(
            useCase,
            values,
            object : UseCaseCallback<P> {
                override fun onSuccess(response: P?) {
                    onSuccess?.invoke(response)
                }

                override fun onFailure(error: Exception) {
                    onFailure?.invoke(error)
                }
            }
        )
    }

    // Suspends the caller until the use case reports an outcome. It returns the response on
    // success and throws the reported exception on failure.
    suspend fun <Q : UseCaseRequest<*>, P : UseCaseResponse<*>> executeSuspending(
        useCase: UseCase<Q, P>,
        values: Q
    ): P? = suspendCancellableCoroutine { continuation ->
        execute(
            useCase,
            values,
            object : UseCaseCallback<P> {
                override fun onSuccess(response: P?) {
                    // The isActive check stops a second resume of a continuation that was already
                    // cancelled or resumed. If the use case reports twice, only the first outcome
                    // counts.
                    if (continuation.isActive) {
                        continuation.resume(response)
                    }
                }

                override fun onFailure(error: Exception) {
                    if (continuation.isActive) {
                        continuation.resumeWithException(error)
                    }
                }
            }
        )
    }

    // No callback is set here, so the use case reports to whatever callback an earlier execute
    // left on it, or to the no-op default.
    fun <Q : UseCaseRequest<*>, P : UseCaseResponse<*>> execute(useCase: UseCase<Q, P>, values: Q) {
        useCase.requestValues = values

        useCaseScheduler.execute(useCase)
    }

    // Runs with the request values and callback already stored on the use case; if requestValues
    // is null, run does nothing.
    fun <Q : UseCaseRequest<*>, P : UseCaseResponse<*>> execute(useCase: UseCase<Q, P>) {
        useCaseScheduler.execute(useCase)
    }

    fun <Q : UseCaseRequest<*>, P : UseCaseResponse<*>> execute(
        useCase: UseCaseNoPayload<Q, P>,
        callback: UseCaseCallback<in P>
    ) {
        // This is the payload path without requestValues, because UseCaseNoPayload.run never reads
        // them.
        useCase.setUseCaseCallback(UiCallbackWrapper(callback))
        useCaseScheduler.execute(useCase)
    }

    fun <Q : UseCaseRequest<*>, P : UseCaseResponse<*>> execute(
        useCase: UseCaseNoPayload<Q, P>,
        onSuccess: ((P?) -> Unit)? = null,
        onFailure: ((Exception) -> Unit)? = null
    ) {
        execute(
            useCase,
            object : UseCaseCallback<P> {
                override fun onSuccess(response: P?) {
                    onSuccess?.invoke(response)
                }

                override fun onFailure(error: Exception) {
                    onFailure?.invoke(error)
                }
            }
        )
    }

    // Suspending variant for use cases without a payload, with the same single-resume rule as the
    // payload version.
    suspend fun <Q : UseCaseRequest<*>, P : UseCaseResponse<*>> executeSuspending(
        useCase: UseCaseNoPayload<Q, P>
    ): P? = suspendCancellableCoroutine { continuation ->
        execute(
            useCase,
            object : UseCaseCallback<P> {
                override fun onSuccess(response: P?) {
                    if (continuation.isActive) {
                        continuation.resume(response)
                    }
                }

                override fun onFailure(error: Exception) {
                    if (continuation.isActive) {
                        continuation.resumeWithException(error)
                    }
                }
            }
        )
    }

    fun <Q : UseCaseRequest<*>, P : UseCaseResponse<*>> execute(useCase: UseCaseNoPayload<Q, P>) {
        useCaseScheduler.execute(useCase)

    }

    // An inner class, so it can reach the handler's scheduler; it never calls the wrapped callback
    // directly.
    private inner class UiCallbackWrapper<P : UseCaseResponse<*>>(internal val callback: UseCaseCallback<in P>) : UseCaseCallback<P> {

        override fun onSuccess(response: P?) {
            useCaseScheduler.notifyResponse(response, callback)
        }

        override fun onFailure(error: Exception) {
            useCaseScheduler.onError(error, callback)
        }
    }

    companion object {

        private var singleton: UseCaseHandler? = null

        /**
         * Each read constructs a UseCaseThreadPoolScheduler and passes it on. Only the scheduler
         * given while no singleton exists is kept.
         */
        val instance: UseCaseHandler
            get() = getSingletonInstance(UseCaseThreadPoolScheduler())

        /**
         * The scheduler argument matters only on the first call; after that, the existing handler
         * is returned and the argument is ignored.
         */
        fun getSingletonInstance(useCaseScheduler: UseCaseScheduler): UseCaseHandler {
            if (singleton == null) {
                singleton = UseCaseHandler(useCaseScheduler)
            }
            return singleton ?: throw NullPointerException()
        }

        /**
         * Creates a separate handler outside the singleton, for example to supply a different
         * scheduler.
         */
        fun getNewInstance(scheduler: UseCaseScheduler): UseCaseHandler {
            return UseCaseHandler(scheduler)
        }
    }
}

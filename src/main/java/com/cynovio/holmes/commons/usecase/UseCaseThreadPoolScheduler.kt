/*
 * Runs use cases on a fixed thread pool and posts each result or error to the Android main thread
 * through a Handler on the main looper, so callbacks can touch UI. Runnables beyond the pool size
 * wait in the executor's queue until a thread frees up.
 */
package com.cynovio.holmes.commons.usecase

import android.os.Handler
import android.os.Looper
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

class UseCaseThreadPoolScheduler : UseCaseScheduler {

    private val handler = Handler(Looper.getMainLooper())

    private val threadPoolExecutor: ExecutorService

    init {
        threadPoolExecutor = Executors.newFixedThreadPool(MAX_POOL_SIZE)
    }

    override fun execute(runnable: Runnable) {
        threadPoolExecutor.execute(runnable)
    }

    override fun <P : UseCaseResponse<*>> notifyResponse(
        response: P?,
        useCaseCallback: UseCaseCallback<in P>
    ) {
        // post returns at once; the callback runs later on the main thread, in the order posted.
        handler.post(object : Runnable {
            override fun run() {
                useCaseCallback.onSuccess(response)
            }
        })
    }

    override fun onError(error: Exception, useCaseCallback: UseCaseCallback<*>) {
        handler.post(object : Runnable {
            override fun run() {
                useCaseCallback.onFailure(error)
            }
        })
    }

    companion object {

        /**
         * One thread more than the processor count, so 4 cores give 5 threads; it is computed
         * once, when the class is initialised.
         */
        private val MAX_POOL_SIZE = Runtime.getRuntime().availableProcessors() + 1
    }
}

package com.cynovio.holmes.commons.deferred

/**
 * A [Deferred] represents an execution block with chainable callbacks for indicating various stages of
 * execution
 *
 * @param Resp Parameterized type of Response
 * @property promise Promise
 * @constructor Create empty Deferred
 */
class Deferred<Resp> {

    /**
     * One promise per Deferred. The callbacks stored on it are read only when a queued dispatch
     * runs, so the last registration before then wins.
     */
    private val promise = Promise<Resp>()

    /**
     * Execute task; an exception thrown by the task rejects the promise
     *
     * @param queue TaskQueue to execute task on
     * @param task Task to execute
     * @return promise
     */
    fun execute(queue: TaskQueue? = null, task: (Deferred<Resp>.() -> Unit)): Promise<Resp> {
        // The task is only queued here, so the promise is returned before the task runs and
        // callbacks can still be chained onto it.
        TaskQueue.invokeOnQueue(queue ?: TaskQueue.globalQueue) {
            try {
                task()
            } catch (e: Exception) {
                // Only Exception is caught. An Error thrown by the task escapes to the queue and
                // the promise is not rejected.
                rejectWith(e)
            }
        }
        return promise
    }

    /**
     * Update progress and call onProgress with progress
     *
     * @param progress progress value passed to the progress callback
     * @param data data passed to the progress callback
     */
    fun updateProgress(progress: Double, data: Resp? = null) {
        // The queue is chosen at call time but the callback is read when the task runs. With no
        // callback registered, the call does nothing.
        TaskQueue.invokeOnQueue(promise.onProgressQueue ?: TaskQueue.globalQueue) {
            promise.onProgressCallback?.invoke(progress, data)
        }
    }

    /**
     * Fulfill promise and call onSuccess and always callbacks
     *
     * @param data passed to the success callback
     */
    fun resolve(data: Resp? = null) = promise.settle(true) {
        // Each call dispatches again, as soon as a success callback is registered.
        TaskQueue.invokeOnQueue(promise.onSuccessQueue ?: TaskQueue.globalQueue) {
            promise.onSuccessCallback?.invoke(data)
            // This is queued only after the success callback returns, so onComplete starts after
            // onSuccess. If onSuccess throws, onComplete is not queued.
            TaskQueue.invokeOnQueue(promise.alwaysQueue ?: TaskQueue.globalQueue, 0, promise.alwaysCallback)
        }
    }

    /**
     * Reject promise with specified Throwable and call onFailure and always callbacks
     *
     * @param error to reject with
     */
    fun rejectWith(error: Throwable) = promise.settle(false) {
        TaskQueue.invokeOnQueue(promise.onFailureQueue ?: TaskQueue.globalQueue) {
            promise.onFailureCallback?.invoke(error)
            // Same ordering as resolve: onComplete follows onFailure and is skipped if onFailure
            // throws.
            TaskQueue.invokeOnQueue(promise.alwaysQueue ?: TaskQueue.globalQueue, 0, promise.alwaysCallback)
        }
    }

    /**
     * Promise
     *
     * @param T type of the data
     * @property onProgressCallback (Double, T) -> Unit. The callback to update progress
     * @property onSuccessCallback (T) -> Unit. Callback to signal operation completed successfully
     * @property onFailureCallback (Throwable) -> Unit. Callback to signal operation failed
     * @property alwaysCallback () -> Unit. Callback to signal operation success or failure
     * @property onProgressQueue TaskQueue. The queue on which to invoke onProgressCallback
     * @property onSuccessQueue TaskQueue. The queue on which to invoke onSuccessCallback
     * @property onFailureQueue TaskQueue. The queue on which to invoke onFailureCallback
     * @property alwaysQueue TaskQueue. The queue on which to invoke alwaysCallback
     *
     * @constructor Create empty Promise
     */
    class Promise<T> {

        /**
         * Only the register methods below write these. Each call replaces the previous value, so a
         * stage holds one callback.
         */
        var onProgressCallback: ((Double, T?) -> Unit)? = null
            private set
        var onSuccessCallback: ((T?) -> Unit)? = null
            private set
        var onFailureCallback: ((Throwable) -> Unit)? = null
            private set
        var alwaysCallback: (() -> Unit)? = null
            private set
        var onProgressQueue: TaskQueue? = null
            private set
        var onSuccessQueue: TaskQueue? = null
            private set
        var onFailureQueue: TaskQueue? = null
            private set
        var alwaysQueue: TaskQueue? = null
            private set

        /**
         * A result that came before its callback was registered: the success flag and its dispatch.
         * Registering that callback runs the dispatch, so a task that settles at once loses nothing.
         */
        private var pending: Pair<Boolean, () -> Unit>? = null

        @Synchronized
        internal fun settle(success: Boolean, dispatch: () -> Unit) {
            if ((if (success) onSuccessCallback else onFailureCallback) != null) dispatch() else pending = success to dispatch
        }

        private fun dispatchPending(success: Boolean) {
            pending?.takeIf { it.first == success }?.also { pending = null }?.second?.invoke()
        }

        /**
         * On progress
         *
         * @param queue TaskQueue on which to invoke the callback
         * @param callback a function that takes in the percent complete as a Double
         * @return a Promise
         */
        fun onProgress(queue: TaskQueue? = null, callback: (Double) -> Unit): Promise<T> {
            // A null queue means the callback runs on globalQueue.
            onProgressQueue = queue
            // Adapts the progress-only callback; the data argument is dropped.
            onProgressCallback = { progress, _ -> callback(progress) }
            return this
        }

        /**
         * On progress
         * same functionality as above but returns data with the callback
         *
         * @param queue TaskQueue on which to invoke the callback
         * @param callback a function that takes in the percent complete Double and data of type T
         * @return a Promise
         */
        fun onProgress(queue: TaskQueue? = null, callback: (Double, T?) -> Unit): Promise<T> {
            onProgressQueue = queue
            onProgressCallback = callback
            return this
        }

        /**
         * On success
         *
         * @param queue TaskQueue on which to invoke the callback
         * @param callback a function that takes in data of type T
         * @return a Promise
         */
        @Synchronized
        fun onSuccess(queue: TaskQueue? = null, callback: (T?) -> Unit): Promise<T> {
            onSuccessQueue = queue
            onSuccessCallback = callback
            dispatchPending(true)
            return this
        }

        /**
         * On failure
         *
         * @param queue TaskQueue on which to invoke the callback
         * @param callback a function that takes in the error the promise was rejected with
         * @return a Promise
         */
        @Synchronized
        fun onFailure(queue: TaskQueue? = null, callback: (Throwable) -> Unit): Promise<T> {
            onFailureQueue = queue
            onFailureCallback = callback
            dispatchPending(false)
            return this
        }

        /**
         * *Use onComplete()*
         *
         */
        @Deprecated("always() no longer conveys what this method does. ie it is not called in onProgress()", ReplaceWith("onComplete()"))
        fun always(queue: TaskQueue? = null, callback: () -> Unit) = onComplete(queue, callback)

        /**
         * Runs after either success or failure, but never after progress.
         */
        fun onComplete(queue: TaskQueue? = null, callback: () -> Unit): Promise<T> {
            alwaysQueue = queue
            alwaysCallback = callback
            return this
        }
    }

}

/*
 * Runs submitted tasks on one lazily created, process-wide thread pool, whose threads get a fixed
 * name prefix plus a number from the factory's counter.
 */
package com.cynovio.holmes.commons.data.source.executor

import java.util.concurrent.Executor
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.ThreadFactory
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit

private class JobThreadFactory : ThreadFactory {
    override fun newThread(runnable: Runnable): Thread {
        // The counter is read and incremented under the factory's lock, so threads created at the
        // same time still get distinct numbered names.
        return Thread(runnable, THREAD_NAME + synchronized(this) { counter++ })
    }

    companion object {

        private val THREAD_NAME = "retrofit_cb_"
    }

    private var counter = 0
}

class CallbackExecutor private constructor() : Executor {

    /**
     * With an unbounded LinkedBlockingQueue, extra tasks wait in the queue instead of adding
     * threads, so the pool stays at three core threads and the maximum of five and the 10-second
     * keep-alive do not come into play.
     */
    private val threadPoolExecutor = ThreadPoolExecutor(INITIAL_POOL_SIZE, MAX_POOL_SIZE, KEEP_ALIVE_TIME,
            KEEP_ALIVE_TIME_UNIT, LinkedBlockingQueue<Runnable>(), JobThreadFactory())

    override fun execute(runnable: Runnable) {
        threadPoolExecutor.execute(runnable)
    }

    companion object {

        private val INITIAL_POOL_SIZE = 3
        private val MAX_POOL_SIZE = 5
        private val KEEP_ALIVE_TIME = 10L
        private val KEEP_ALIVE_TIME_UNIT = TimeUnit.SECONDS

        private var INSTANCE: Executor? = null

        // Shared executor, created on first access
        val instance: Executor
            @Synchronized get() {
                if (INSTANCE == null) {
                    INSTANCE = CallbackExecutor()
                }
                return INSTANCE!!
            }
    }
}

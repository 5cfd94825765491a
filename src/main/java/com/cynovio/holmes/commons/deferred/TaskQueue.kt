package com.cynovio.holmes.commons.deferred

import android.os.Handler
import android.os.Looper
import com.cynovio.holmes.commons.logs.Logger
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

/**
 * Task queue representing the last link in the chain
 * that is ultimately responsible for executing a task
 *
 * @constructor Create empty Task queue
 */
abstract class TaskQueue {

    /**
     * Execute task after a delay
     *
     * @param delay Delay in milliseconds before executing the task
     * @param task to execute
     */
    abstract fun execute(delay: Long = 0, task: () -> Unit)

    companion object {

        /**
         * Use when you need to execute code on the main thread
         */
        val mainQueue: TaskQueue = object : TaskQueue() {
            override fun execute(delay: Long, task: () -> Unit) {
                // A zero delay still posts, so the task runs on a later main-loop pass even when
                // the caller is on the main thread.
                if (delay != 0L) {
                    Handler(Looper.getMainLooper()).postDelayed({
                        task()
                    }, delay)
                } else {
                    Handler(Looper.getMainLooper()).post {
                        task()
                    }
                }
            }

        }

        /**
         * Use when you don't care which thread the task executes on
         */
        val globalQueue: TaskQueue = object : TaskQueue() {
            // Four threads are shared by every globalQueue user, so tasks can run concurrently and
            // in any order.
            private val threads = Executors.newScheduledThreadPool(4)
            override fun execute(delay: Long, task: () -> Unit) {
                // An exception from the task is logged, since the returned ScheduledFuture is
                // discarded.
                threads.schedule(Runnable {
                    try {
                        task()
                    } catch (t: Throwable) {
                        Logger.e("TaskQueue", "Task on globalQueue failed", t)
                    }
                }, delay, TimeUnit.MILLISECONDS)
            }

        }

        /**
         * Main
         *
         * @param delay Delay in milliseconds before executing the task
         * @param task to execute
         */
        fun main(delay: Long = 0, task: () -> Unit) = mainQueue.execute(delay, task)

        /**
         * Global
         *
         * @param delay Delay in milliseconds before executing the task
         * @param task to execute
         */
        fun global(delay: Long = 0, task: () -> Unit) = globalQueue.execute(delay, task)

        /**
         * Invoke on queue
         *
         * @param queue TaskQueue
         * @param delay delay in milliseconds before executing the task
         * @param task to execute on queue
         */
        fun invokeOnQueue(queue: TaskQueue, delay: Long = 0, task: (() -> Unit)?) {
            // A null task still takes one queued run that does nothing.
            queue.execute(delay) {
                task?.invoke()
            }
        }
    }

}

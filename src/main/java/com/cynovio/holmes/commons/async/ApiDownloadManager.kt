/*
 * Runs a batch of ApiDownloadTask objects in two stages: each task's download runnable goes to one
 * thread pool and, once the task reports DOWNLOAD_COMPLETE, its save runnable goes to a second
 * pool. Tasks report through handleState, which re-runs tasks that have more data, drops finished
 * ones from the batch queue and, when that queue empties, posts a batch result to a main-looper
 * handler that calls the registered callback. Callers take the shared instance through parallel(),
 * then call add and callback, then start; parallel clears tasks left from an earlier batch.
 */
package com.cynovio.holmes.commons.async

import android.os.Handler
import android.os.Looper
import android.os.Message

import com.cynovio.holmes.commons.logs.Logger

import java.util.Queue
import java.util.concurrent.BlockingQueue
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit

class ApiDownloadManager private constructor() : AsyncTask {

  private val downloadWorkQueue: BlockingQueue<Runnable> = LinkedBlockingQueue<Runnable>()
  private val saveDbWorkQueue: BlockingQueue<Runnable> = LinkedBlockingQueue<Runnable>()
  private val apiDownloadTaskWorkQueue: Queue<ApiDownloadTask<*>> = LinkedBlockingQueue<ApiDownloadTask<*>>()
  /**
   * Core and maximum sizes are both the processor count, so with an unbounded queue extra
   * runnables wait in the queue instead of starting more threads.
   */
  private val downloadThreadPoolExecutor = ThreadPoolExecutor(
          NUMBER_OF_CORES,
          NUMBER_OF_CORES,
          KEEP_ALIVE_TIME.toLong(),
          KEEP_ALIVE_TIME_UNIT,
          downloadWorkQueue)
  private val saveDbThreadPoolExecutor = ThreadPoolExecutor(
          NUMBER_OF_CORES,
          NUMBER_OF_CORES,
          KEEP_ALIVE_TIME.toLong(),
          KEEP_ALIVE_TIME_UNIT,
          saveDbWorkQueue)

  /**
   * Cleared at each start; when it is true as the batch queue empties, the handler reports
   * completion as a failure instead of success.
   */
  private var batchHasError = false
  private val handler: ApiDownloadManager.MessageHandler = MessageHandler()

  private fun performTask(downloadTask: ApiDownloadTask<*>): ApiDownloadTask<*> {
    // Binds the task to the shared singleton, so every state change it reports lands in the same
    // handleState.
    downloadTask.setApiDownloadManager(instance)
    instance.downloadThreadPoolExecutor.execute(downloadTask.downloadRunnable)
    return downloadTask
  }

  /**
   * Synchronized so that one caller's remove-then-isEmpty check or re-run of a task cannot
   * interleave with another's; only the removal that empties the queue posts the batch result.
   */
  @Synchronized
  internal fun handleState(apiDownloadTask: ApiDownloadTask<*>, state: Int) {
    when (state) {
      DOWNLOAD_FAILED, SAVE_FAILED -> {
        // A failed required task ends the batch: clearing the queue makes later completions find
        // nothing to remove, so they post no second result.
        if (apiDownloadTask.isRequired) {
          apiDownloadTaskWorkQueue.clear()
          handler.obtainMessage(REQUIRED_TASK_FAILED, apiDownloadTask).sendToTarget()
        } else if (apiDownloadTask.hasMoreDataToDownload()) {
          apiDownloadTask.recycle()
          performTask(apiDownloadTask)
        } else {
          // Example: with tasks A and B queued, A finishing removes A and leaves B, so nothing is
          // posted; B finishing then empties the queue and posts exactly one result.
          if (apiDownloadTaskWorkQueue.remove(apiDownloadTask) && apiDownloadTaskWorkQueue.isEmpty()) {
            if (batchHasError) {
              handler
                      .obtainMessage(ALL_TASK_COMPLETE_WITH_ERRORS, apiDownloadTask)
                      .sendToTarget()
            } else {
              handler.obtainMessage(ALL_TASK_COMPLETE, apiDownloadTask).sendToTarget()
            }
          }
        }
      }
      TASK_COMPLETE -> {
        if (apiDownloadTask.hasMoreDataToDownload()) {
          apiDownloadTask.recycle()
          performTask(apiDownloadTask)
        } else {
          if (apiDownloadTaskWorkQueue.remove(apiDownloadTask) && apiDownloadTaskWorkQueue.isEmpty()) {
            if (batchHasError) {
              handler
                      .obtainMessage(ALL_TASK_COMPLETE_WITH_ERRORS, apiDownloadTask)
                      .sendToTarget()
            } else {
              Logger.d(TAG, "Api download manager completed.")
              handler.obtainMessage(ALL_TASK_COMPLETE, apiDownloadTask).sendToTarget()
            }
          }
        }
      }
      DOWNLOAD_COMPLETE -> {
        // The save runnable is queued on the second pool, while the DOWNLOAD_COMPLETE message
        // still goes to the handler, which takes no action for it.
        saveDbThreadPoolExecutor.execute(apiDownloadTask.saveDbRunnable)
        handler.obtainMessage(state, apiDownloadTask).sendToTarget()
      }
      else -> {
        handler.obtainMessage(state, apiDownloadTask).sendToTarget()
      }
    }
  }

  companion object {
    private val TAG = "ApiDownloadManager"

    /**
     * These codes serve both as states passed to handleState and as Message what values; negative
     * codes mark failures.
     */
    internal val DOWNLOAD_STARTED = 1
    internal val DOWNLOAD_COMPLETE = 2
    internal val SAVE_DB_STARTED = 3
    internal val TASK_COMPLETE = 4
    private val ALL_TASK_COMPLETE = 5
    private val ALL_TASK_COMPLETE_WITH_ERRORS = 6
    private val REQUIRED_TASK_FAILED = 7
    internal val DOWNLOAD_FAILED = -1
    internal val SAVE_FAILED = -2

    /* Internal thread pool variables*/
    private val NUMBER_OF_CORES = Runtime.getRuntime().availableProcessors()
    private val KEEP_ALIVE_TIME = 1
    private val KEEP_ALIVE_TIME_UNIT = TimeUnit.SECONDS

    // Created last, since the thread pools depend on the values above
    val instance = ApiDownloadManager()

    /**
     * Returns the same singleton, so only one batch is configured at a time; calling it during a
     * running batch discards that batch's remaining tasks, and their completions then post no
     * result.
     */
    fun parallel(): AsyncTask {
      // Clean up the queue
      instance.apiDownloadTaskWorkQueue.clear()
      return instance
    }
  }

  override fun add(task: ApiDownloadTask<*>): AsyncTask {
    apiDownloadTaskWorkQueue.add(task)
    return this
  }

  override fun callback(callback: ApiDownloadCallback): AsyncTask {
    this.handler.setCallback(callback)
    return this
  }

  override fun start() {
    batchHasError = false
    if (apiDownloadTaskWorkQueue.isEmpty()) {
      // An empty batch reports success at once through the handler, so the caller still receives a
      // callback.
      handler.obtainMessage(ALL_TASK_COMPLETE, null).sendToTarget()
    } else {
      // Iterates the live queue; LinkedBlockingQueue's weakly consistent iterator tolerates
      // handleState removing tasks during the loop.
      for (task in apiDownloadTaskWorkQueue) {
        performTask(task)
      }
    }
  }

  /**
   * Bound to the main looper, so callbacks run on the main thread whichever thread posted the
   * message.
   */
  private class MessageHandler : Handler(Looper.getMainLooper()) {
    private var callback: ApiDownloadCallback? = null

    fun setCallback(callback: ApiDownloadCallback?) {
      this.callback = callback
    }

    override fun handleMessage(inputMessage: Message) {
      when (inputMessage.what) {
        DOWNLOAD_COMPLETE -> {
        }
        ALL_TASK_COMPLETE -> callback?.onDownloadSuccess()
        REQUIRED_TASK_FAILED -> {
          callback?.onDownloadFailed(BatchTaskFailedException.createRequiredTaskFailedException())
        }
        ALL_TASK_COMPLETE_WITH_ERRORS -> {
          callback?.onDownloadFailed(BatchTaskFailedException.createTaskFailedException())
        }
        else -> super.handleMessage(inputMessage)
      }
    }
  }
}

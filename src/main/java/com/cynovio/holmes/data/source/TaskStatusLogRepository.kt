/*
 * Forwards every task status log operation unchanged to one injected data source and keeps no
 * state of its own. Each caller's callback is handed straight through, so results and failures
 * arrive exactly as the underlying source reports them.
 */
package com.cynovio.holmes.data.source

import com.cynovio.holmes.commons.data.source.LoadDataCallback
import com.cynovio.holmes.data.source.local.TaskStatusLogLocalDataSource
import com.cynovio.holmes.model.repo.Task
import com.cynovio.holmes.model.repo.TaskStatusLog

/**
 * The constructor accepts any TaskStatusLogDataSource implementation as the target of all calls.
 */
class TaskStatusLogRepository constructor(
    private val taskStatusLogLocalDataSource: TaskStatusLogDataSource
) : TaskStatusLogDataSource {
  override fun create(taskStatusLog: TaskStatusLog, callback: LoadDataCallback<TaskStatusLog>) {
    taskStatusLogLocalDataSource.create(taskStatusLog, callback)
  }

  /**
   * Which log counts as latest is decided by the injected source, not here.
   */
  override fun deleteLatestStatusLog(task: Task, callback: LoadDataCallback<Void>) {
    taskStatusLogLocalDataSource.deleteLatestStatusLog(task, callback)
  }

  override fun deleteByTaskActionId(taskActionId: Int, callback: LoadDataCallback<Void>) {
    taskStatusLogLocalDataSource.deleteByTaskActionId(taskActionId, callback)
  }

  override fun findLatestLogByMaxMobileId(task: Task, callback: LoadDataCallback<TaskStatusLog>) {
    taskStatusLogLocalDataSource.findLatestLogByMaxMobileId(task, callback)
  }

  override fun findByMobileTaskIdAndStatus(
      mobileTaskId: Int,
      taskStatus: String,
      callback: LoadDataCallback<TaskStatusLog>
  ) {
    taskStatusLogLocalDataSource.findByMobileTaskIdAndStatus(mobileTaskId, taskStatus, callback)
  }

  override fun findByTaskIdAndStatus(
      taskId: String,
      taskStatus: String,
      callback: LoadDataCallback<TaskStatusLog>
  ) {
    taskStatusLogLocalDataSource.findByTaskIdAndStatus(taskId, taskStatus, callback)
  }

  companion object {

    internal val TAG = "TaskStatusLogRepository"

    /**
     * Unlike the constructor, requires the concrete TaskStatusLogLocalDataSource, and builds a new
     * repository on every call rather than reusing one.
     */
    fun getInstance(
        localDataSource: TaskStatusLogLocalDataSource): TaskStatusLogRepository {
      return TaskStatusLogRepository(localDataSource)
    }
  }
}

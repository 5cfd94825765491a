/*
 * Declares asynchronous create, lookup and delete operations on task status logs, each answering
 * through a LoadDataCallback.
 */
package com.cynovio.holmes.data.source

import com.cynovio.holmes.commons.data.source.LoadDataCallback
import com.cynovio.holmes.model.repo.Task
import com.cynovio.holmes.model.repo.TaskStatusLog

interface TaskStatusLogDataSource {
  fun create(taskStatusLog: TaskStatusLog, callback: LoadDataCallback<TaskStatusLog>)

  /**
   * Looks a log up by a numeric mobile task id, while findByTaskIdAndStatus below takes a string
   * task id; both also match a status string.
   */
  fun findByMobileTaskIdAndStatus(
      mobileTaskId: Int,
      taskStatus: String,
      callback: LoadDataCallback<TaskStatusLog>
  )

  fun findByTaskIdAndStatus(
      taskId: String,
      taskStatus: String,
      callback: LoadDataCallback<TaskStatusLog>
  )

  fun findLatestLogByMaxMobileId(
      task: Task,
      callback: LoadDataCallback<TaskStatusLog>
  )

  fun deleteLatestStatusLog(task: Task, callback: LoadDataCallback<Void>)

  fun deleteByTaskActionId(taskActionId: Int, callback: LoadDataCallback<Void>)
}

package com.cynovio.holmes.data.source

/**
 * Keeps the transcode status on the `Task` level: a task with a media that should be transcoded
 * is saved in this data source.
 */
interface TaskVideoTranscodeDataSource {

  /**
   * Mark specified task as being processed for transcoding.
   * @param isTranscodingAttachment a [Boolean] indicating whether or not the task should be
   * processed for transcoding.
   * @param taskNumber the [Task.taskNumber] of the task to be processed.
   */
  fun setIsTranscodingAttachment(taskNumber: String, isTranscodingAttachment: Boolean)

  /**
   * Check if specified task is still being processed for transcoding.
   * @param taskNumber the [Task.taskNumber] of the task to be checked.
   * @return a [Boolean] indicating whether or not the task is being processed.
   */
  fun isTranscodingAttachment(taskNumber: String): Boolean

  /**
   * Reset all transcode statuses.
   */
  fun clearTaskVideoTranscodeStatuses()
}

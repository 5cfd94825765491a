/*
 * Declares access to TaskStatusLog rows with Int keys. Rows are reached by web task id, by mobile
 * task id, by task action id, or by status. The finders by task id return a single nullable log.
 */
package com.cynovio.holmes.dao

import com.cynovio.holmes.model.repo.TaskStatusLog
import java.sql.SQLException

interface TaskStatusLogDao : DaoTemplate<TaskStatusLog, Int> {
    @Throws(SQLException::class)
    fun findByTaskIdAndMaxMobileId(taskId: String): TaskStatusLog?
    @Throws(SQLException::class)
    fun findByMobileTaskIdAndMaxMobileId(mobileTaskId: Int): TaskStatusLog?
    @Throws(SQLException::class)
    fun findAllByTaskActionId(taskActionID: Int): List<TaskStatusLog>
    /**
     * Deletes every log for the task action and returns no count.
     */
    @Throws(SQLException::class)
    fun deleteByTaskActionId(taskActionId: Int)
    /**
     * Both status finders pair a task id, web String or mobile Int, with a status string, and may
     * return null.
     */
    @Throws(SQLException::class)
    fun findByTaskIdAndStatus(taskId: String, taskStatus: String): TaskStatusLog?
    @Throws(SQLException::class)
    fun findByMobileTaskIdAndStatus(mobileTaskId: Int, taskStatus: String): TaskStatusLog?
}

/*
 * Declares queries and deletes for TaskActionUpdateDetail rows with Int keys. Each row can be
 * found by the mobile task id or by the String web task id, optionally narrowed by an action
 * string. There are also queries for pending rows joined with their task.
 */
package com.cynovio.holmes.dao

import com.cynovio.holmes.model.repo.TaskActionUpdateDetail
import com.j256.ormlite.stmt.Where
import java.sql.SQLException

interface TaskActionUpdateDetailDao : DaoTemplate<TaskActionUpdateDetail, Int> {
    fun findAll(isOnline: Boolean, isPending: Boolean): List<TaskActionUpdateDetail>
    @Throws(SQLException::class)
    fun findAll(isPending: Boolean): List<TaskActionUpdateDetail>
    /**
     * Both findByTaskMobileId overloads may return null; the two-argument form also matches on the
     * action.
     */
    @Throws(SQLException::class)
    fun findByTaskMobileId(taskMobileId: Int): TaskActionUpdateDetail?
    @Throws(SQLException::class)
    fun findByTaskMobileId(taskMobileId: Int, action: String): TaskActionUpdateDetail?
    @Throws(SQLException::class)
    fun findByWebTaskId(taskId: String): TaskActionUpdateDetail?
    @Throws(SQLException::class)
    fun findByWebTaskId(taskId: String, action: String): TaskActionUpdateDetail?
    @Throws(SQLException::class)
    fun deleteByTaskId(taskId: String): Int
    /**
     * The mobile id is nullable here, and the method returns an Int like deleteByTaskId.
     */
    @Throws(SQLException::class)
    fun deleteByMobileTaskId(taskMobileId: Int?): Int
    /**
     * Deletes by the Int primary key and returns nothing.
     */
    @Throws(SQLException::class)
    fun deleteById(id: Int)
    /**
     * Returns a Long count.
     */
    @Throws(SQLException::class)
    fun countAllPendingWithTask(): Long
    /**
     * Takes an ORMLite Where built by the caller over this entity, so the caller composes the
     * filter.
     */
    @Throws(SQLException::class)
    fun getTaskActionUpdateDetailWithTask(where: Where<TaskActionUpdateDetail, Int>): List<TaskActionUpdateDetail>
}

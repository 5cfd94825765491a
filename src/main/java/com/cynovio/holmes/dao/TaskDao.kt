/*
 * Declares the data access for Task rows with Int keys. It covers sync state, archive state,
 * service type, service group, web task id and free-text search. Most filtered listings take a
 * List of String filters beside their main criteria. Raw-query methods for search, delete and
 * count are declared next to batch and non-recursive update helpers.
 */
package com.cynovio.holmes.dao

import com.cynovio.holmes.model.repo.Task
import com.cynovio.holmes.model.repo.TaskInfo
import java.sql.SQLException
import java.util.Date

interface TaskDao : DaoTemplate<Task, Int> {
    /**
     * Returns TaskInfo, not Task, unlike the other finders here.
     */
    @Throws(SQLException::class)
    fun findNotReadyForSyncAndArchivedIsNull(filters: List<String>): List<TaskInfo>
    @Throws(SQLException::class)
    fun findByReadyForSync(isForSync: Boolean): List<Task>
    /**
     * The return type is the fully qualified model Task, which is the same class as the imported
     * Task.
     */
    @Throws(SQLException::class)
    fun findByTaskId(taskIds: List<Int>): List<com.cynovio.holmes.model.repo.Task>
    @Throws(SQLException::class)
    fun findArchivedTask(): List<Task>
    /**
     * Takes an end Date and, unlike findArchivedTask, declares no SQLException.
     */
    fun findArchivedTaskByDate(endDate: Date): List<Task>
    /**
     * The group ids come as a Set, so duplicate ids are already merged before the query.
     */
    @Throws(SQLException::class)
    fun findNotReadyForSyncAndArchivedIsNullAndServiceGroupIn(
        ids: Set<String>,
        filters: List<String>
    ): List<Task>

    @Throws(SQLException::class)
    fun findNotPendingTaskByServiceTypeId(serviceTypeId: String): List<Task>
    /**
     * One input string is matched against the task number or the display text, within the given
     * filters.
     */
    @Throws(SQLException::class)
    fun findByTaskNumberOrDisplayText(input: String, filters: List<String>): List<Task>
    /**
     * The nullable result means there may be no Task for the web task id.
     */
    @Throws(SQLException::class)
    fun findByWebTaskId(webTaskId: String): Task?
    @Throws(SQLException::class)
    fun findByServiceTypeIds(serviceTypeIds: List<String>): List<Task>
    /**
     * Takes both flags together: pending submit and ready for sync.
     */
    @Throws(SQLException::class)
    fun findByPendingSubmitOrReadyForSync(pendingSubmit: Boolean, readyForSync: Boolean): List<Task>
    /**
     * searchTasks, deleteTasks and count take a raw query string and declare no SQLException;
     * deleteTasks and count return Int.
     */
    fun searchTasks(query: String): List<Task>
    fun callBatchTask(batchTasks: () -> Unit)
    fun deleteTasks(query: String): Int
    fun count(query: String): Int
    @Throws(SQLException::class)
    fun deleteByServiceTypeIds(serviceTypeIds: List<String>)
    @Throws(SQLException::class)
    fun updateNoRecurse(task: Task)
}

/*
 * Persists AuditLog rows through an ORMLite Dao. Saves use createOrUpdate, one row at a time.
 * Lookups return all logs of a task action, or the newest log of a task matched by mobile task id
 * or web task id. get, find and findAll throw NotImplementedException.
 */
package com.cynovio.holmes.dao.ormlite

import com.cynovio.holmes.dao.TaskAuditLogDao
import com.cynovio.holmes.model.repo.AuditLog
import com.j256.ormlite.dao.Dao
import org.apache.commons.lang3.NotImplementedException

class TaskAuditLogOrmLiteDao(private val taskAuditLogDao: Dao<AuditLog, Int>) : TaskAuditLogDao {
    override fun save(taskStatusLog: AuditLog) {
        taskAuditLogDao.createOrUpdate(taskStatusLog)
    }

    override fun get(id: Int): AuditLog {
        throw NotImplementedException("Method not yet implemented")
    }

    override fun find(id: Int): AuditLog? {
        throw NotImplementedException("Method not yet implemented")
    }

    override fun findAll(): List<AuditLog> {
        throw NotImplementedException("Method not yet implemented")
    }

    /**
     * Returns every AuditLog whose taskActionId matches, or an empty list when none does.
     */
    override fun findByTaskActionId(taskActionId: Int): List<AuditLog> {
        val builder = taskAuditLogDao.queryBuilder()
        builder.where().eq("taskActionId", taskActionId)
        return builder.query()
    }

    override fun findByMobileTaskIdAndMaxMobileId(mobileId: Int): AuditLog? {
        val builder = taskAuditLogDao.queryBuilder()
        builder.where().eq("mobileTaskId", mobileId)
        // Sorting by id in descending order puts the highest id first. For example, rows with ids
        // 3, 7 and 5 yield the one with id 7.
        builder.orderBy("id", false)
        val results = builder.query()
        // The whole matching list is loaded and only its first element is kept. An empty result
        // gives null.
        return if (null != results && results.size > 0) results.first() else null
    }

    /**
     * Works the same way as the mobile-id lookup above, but filters on the taskId column.
     */
    override fun findByTaskIdAndMaxMobileId(taskId: String): AuditLog? {
        val builder = taskAuditLogDao.queryBuilder()
        builder.where().eq("taskId", taskId)
        builder.orderBy("id", false)
        val results = builder.query()
        return if (null != results && results.size > 0) results.first() else null
    }

    override fun save(src: List<AuditLog>) {
        // Each log is saved in its own call without a batch, so a failure partway through leaves
        // the earlier logs stored.
        src.apply {
            forEach {
                save(it)
            }
        }
    }

    override fun create(src: AuditLog) {
        taskAuditLogDao.create(src)
    }

    override fun delete(src: AuditLog): Int {
        // Returns the number of rows ORMLite deleted, which is 0 when the log was not stored.
        return taskAuditLogDao.delete(src)
    }
}

/*
 * Keeps the TaskStatus table in an ORMLite Dao keyed by String. It supports replacing the whole
 * table, listing every row and looking a status up by label. replaceAll deletes all current rows
 * and writes the new list inside one callBatchTasks call.
 */
package com.cynovio.holmes.dao.ormlite

import com.cynovio.holmes.dao.TaskStatusDao
import com.cynovio.holmes.model.repo.TaskStatus
import com.j256.ormlite.dao.Dao
import com.j256.ormlite.stmt.QueryBuilder
import java.sql.SQLException
import java.util.concurrent.Callable
import org.apache.commons.lang3.NotImplementedException

class TaskStatusOrmLiteDao(private val taskStatusesDao: Dao<TaskStatus, String>) : TaskStatusDao {

    companion object {
        val TAG: String = TaskStatusDao::class.java.simpleName
    }

    /**
     * Whatever exception type the batch throws, the caller receives an SQLException carrying only
     * the original message.
     */
    override fun replaceAll(taskStatusList: List<TaskStatus>) {
        try {
            taskStatusesDao.callBatchTasks(Callable {
                // on batch processing : delete ALL taskStatuses, then persist the new taskStatuses
                for (taskStatus in findAll()) {
                    taskStatusesDao.delete(taskStatus)
                }

                // All rows were deleted above, so these writes are inserts; a repeated id in the
                // list ends as one row holding the later entry.
                for (taskStatus in taskStatusList) {
                    taskStatusesDao.createOrUpdate(taskStatus)
                }

                null
            })
        } catch (e: Exception) {
            throw SQLException(e.message)
        }
    }

    override fun findAll(): MutableList<TaskStatus> {
        return taskStatusesDao.queryForAll()
    }

    override fun findByLabel(label: String?): TaskStatus? {
        // A null label returns null without running a query. Otherwise the result is the first row
        // with that label, or null if there is none.
        if (label != null) {
            val builder: QueryBuilder<TaskStatus, String> = taskStatusesDao.queryBuilder()
            builder.where().eq("label", label)
            return builder.queryForFirst()
        }

        return null
    }

    override fun get(id: String): TaskStatus
            = throw NotImplementedException("Method not yet implemented")

    override fun find(id: String): TaskStatus?
            = throw NotImplementedException("Method not yet implemented")

    override fun save(src: TaskStatus)
            = throw NotImplementedException("Method not yet implemented")

    override fun save(src: List<TaskStatus>)
            = throw NotImplementedException("Method not yet implemented")

    override fun create(src: TaskStatus)
            = throw NotImplementedException("Method not yet implemented")

    override fun delete(src: TaskStatus): Int
            = throw NotImplementedException("Method not yet implemented")
}

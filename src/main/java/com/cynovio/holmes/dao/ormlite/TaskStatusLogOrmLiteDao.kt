/*
 * Stores and queries TaskStatusLog rows through an ORMLite Dao keyed by Int, filtering on the
 * taskActionId, taskId, mobileTaskId and taskStatus columns. The two "max mobile id" queries sort
 * by mobileId descending and keep the first row. save upserts one log, or a list one at a time,
 * while create only inserts. deleteByTaskActionId first queries a task action's logs and then
 * deletes each row separately.
 */
package com.cynovio.holmes.dao.ormlite

import com.cynovio.holmes.dao.TaskStatusLogDao
import com.cynovio.holmes.model.repo.TaskStatusLog
import com.j256.ormlite.dao.Dao
import org.apache.commons.lang3.NotImplementedException

class TaskStatusLogOrmLiteDao(private val taskStatusLogDao: Dao<TaskStatusLog, Int>) : TaskStatusLogDao {

    override fun save(taskStatusLog: TaskStatusLog) {
        taskStatusLogDao.createOrUpdate(taskStatusLog)
    }

    override fun findAllByTaskActionId(taskActionID: Int): MutableList<TaskStatusLog> {
        val taskStatusLogQueryBuilder = taskStatusLogDao.queryBuilder()
        taskStatusLogQueryBuilder.where().eq("taskActionId", taskActionID)

        return taskStatusLogQueryBuilder.query()
    }

    /**
     * Both conditions must hold. With several matching rows, the first one the database returns is
     * used, and null means no match.
     */
    override fun findByMobileTaskIdAndStatus(mobileTaskId: Int, taskStatus: String): TaskStatusLog? {
        val taskStatusLogQueryBuilder = taskStatusLogDao.queryBuilder()
        taskStatusLogQueryBuilder.where().eq("mobileTaskId", mobileTaskId).and().eq("taskStatus", taskStatus)

        return taskStatusLogQueryBuilder.queryForFirst()
    }

    override fun findByTaskIdAndStatus(taskId: String, taskStatus: String): TaskStatusLog? {
        val taskStatusLogQueryBuilder = taskStatusLogDao.queryBuilder()
        taskStatusLogQueryBuilder.where().eq("taskId", taskId).and().eq("taskStatus", taskStatus)
        return taskStatusLogQueryBuilder.queryForFirst()
    }

    override fun findByTaskIdAndMaxMobileId(taskId: String): TaskStatusLog? {
        val taskStatusLogQueryBuilder = taskStatusLogDao.queryBuilder()
        taskStatusLogQueryBuilder.where().eq("taskId", taskId)
        // Descending order puts the largest mobileId first: for rows with mobileId 3, 7 and 5, the
        // row with 7 is returned. Every matching row is loaded before the first is taken.
        taskStatusLogQueryBuilder.orderBy("mobileId", false)
        val taskStatusLogList = taskStatusLogQueryBuilder.query()
        if (taskStatusLogList != null && taskStatusLogList.size > 0) {
            return taskStatusLogList.first()
        }
        return null
    }

    /**
     * Same as findByTaskIdAndMaxMobileId, but filtered on mobileTaskId instead of taskId.
     */
    override fun findByMobileTaskIdAndMaxMobileId(mobileTaskId: Int): TaskStatusLog? {
        val taskStatusLogQueryBuilder = taskStatusLogDao.queryBuilder()
        taskStatusLogQueryBuilder.where().eq("mobileTaskId", mobileTaskId)
        taskStatusLogQueryBuilder.orderBy("mobileId", false)
        val taskStatusLogList = taskStatusLogQueryBuilder.query()
        if (taskStatusLogList != null && taskStatusLogList.size > 0) {
            return taskStatusLogList.first()
        }
        return null
    }

    override fun deleteByTaskActionId(taskActionId: Int) {
        // Each delete is its own statement with no batch around it, so a failure part-way leaves
        // the earlier rows already removed.
        for (taskStatusLog in findAllByTaskActionId(taskActionId)) {
            taskStatusLogDao.delete(taskStatusLog)
        }
    }

    override fun get(id: Int): TaskStatusLog = throw NotImplementedException("Method not yet implemented")

    override fun find(id: Int): TaskStatusLog? = throw NotImplementedException("Method not yet implemented")

    override fun findAll(): MutableList<TaskStatusLog> = throw NotImplementedException("Method not yet implemented")

    override fun save(src: List<TaskStatusLog>) {
        for (taskStatusLog in src) {
            // Each item goes through createOrUpdate separately; an exception stops the loop, and
            // the items written before it stay stored.
            save(taskStatusLog)
        }
    }

    override fun create(src: TaskStatusLog) {
        // Plain insert, unlike save, so an existing row with the same id is not updated.
        taskStatusLogDao.create(src)
    }

    override fun delete(src: TaskStatusLog): Int {
        return taskStatusLogDao.delete(src)
    }
}

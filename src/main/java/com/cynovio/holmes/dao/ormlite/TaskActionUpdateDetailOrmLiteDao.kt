/*
 * Stores and queries TaskActionUpdateDetail rows through an ORMLite Dao, keeping their status and
 * audit logs in step through two other DAOs. Saving writes both log lists first and then the
 * detail row, and the list save runs those saves inside one ORMLite batch call. Reads filter by
 * web task id, mobile task id, action, or the pending and online flags. The online and pending
 * query also attaches each row's task through TaskDao, found from its correlationId or, when that
 * is empty, from its taskId. Every delete first looks the row up, passes its audit and status logs
 * to CollectionUtil.clearIfNotEmpty, then removes it, returning 0 when nothing matched.
 */
package com.cynovio.holmes.dao.ormlite

import android.text.TextUtils
import com.cynovio.holmes.commons.logs.Logger
import com.cynovio.holmes.commons.util.collection.CollectionUtil
import com.cynovio.holmes.dao.TaskActionUpdateDetailDao
import com.cynovio.holmes.dao.TaskAuditLogDao
import com.cynovio.holmes.dao.TaskDao
import com.cynovio.holmes.dao.TaskStatusLogDao
import com.cynovio.holmes.model.repo.TaskActionUpdateDetail
import com.j256.ormlite.dao.Dao
import com.j256.ormlite.stmt.Where
import java.sql.SQLException

class TaskActionUpdateDetailOrmLiteDao(private val taskActionUpdateDetailDao: Dao<TaskActionUpdateDetail, Int>,
                                        private val taskDao: TaskDao,
                                        private val taskStatusLogDao: TaskStatusLogDao,
                                        private val taskAuditLogDao: TaskAuditLogDao) : TaskActionUpdateDetailDao {

    private val TAG = TaskActionUpdateDetailOrmLiteDao::class.java.simpleName

    override fun countAllPendingWithTask(): Long {
        // Counts only rows that are still pending and have a taskMobileId, so pending rows with a
        // null taskMobileId are not counted.
        return taskActionUpdateDetailDao.queryBuilder().where().isNotNull("taskMobileId").and().eq("isPending", true).countOf()
    }


    override fun save(taskActionUpdateDetail: TaskActionUpdateDetail) {
        // The logs are written before the detail row. Each collection is copied into a new
        // ArrayList so the list-taking save overloads can be used.
        taskStatusLogDao.save(ArrayList(taskActionUpdateDetail.statusLogs))
        taskAuditLogDao.save(ArrayList(taskActionUpdateDetail.auditLogs))
        // createOrUpdate inserts the row when its id is not yet stored and updates it otherwise.
        taskActionUpdateDetailDao.createOrUpdate(taskActionUpdateDetail)
    }

    /**
     * queryForFirst returns null when no row matches, and only the first row when several share
     * the same taskMobileId.
     */
    override fun findByTaskMobileId(taskMobileId: Int): TaskActionUpdateDetail? = taskActionUpdateDetailDao.queryBuilder().where().eq("taskMobileId", taskMobileId).queryForFirst()
    override fun findByWebTaskId(taskId: String): TaskActionUpdateDetail? {
        return taskActionUpdateDetailDao.queryBuilder().where().eq("taskId", taskId).queryForFirst()
    }

    override fun findByWebTaskId(taskId: String, action: String): TaskActionUpdateDetail? {
        return taskActionUpdateDetailDao.queryBuilder().where().eq("taskId", taskId).and().eq("action", action).queryForFirst()
    }

    override fun findByTaskMobileId(taskMobileId: Int, action: String): TaskActionUpdateDetail? {
        return taskActionUpdateDetailDao.queryBuilder().where().eq("taskMobileId", taskMobileId).and().eq("action", action).queryForFirst()
    }

    override fun findAll(isOnline: Boolean, isPending: Boolean): List<TaskActionUpdateDetail> {
        return getTaskActionUpdateDetailWithTask(taskActionUpdateDetailDao.queryBuilder().where().eq("isOnline", isOnline).and().eq("isPending", isPending))
    }

    override fun findAll(isPending: Boolean): List<TaskActionUpdateDetail> {
        return taskActionUpdateDetailDao.queryBuilder().where().eq("isPending", isPending).query()
    }

    /**
     * The query's own rows are returned, each with its task field set in place, and that field is
     * null when no task could be resolved.
     */
    override fun getTaskActionUpdateDetailWithTask(where: Where<TaskActionUpdateDetail, Int>): List<TaskActionUpdateDetail> {
        return where.query().apply {
            this.forEach {
                val correlationId = it.correlationId
                val task = if (TextUtils.isEmpty(correlationId)) {
                    // With a null or empty correlationId the task is looked up by taskId, which
                    // must then be non-null or the !! throws.
                    taskDao.findByWebTaskId(it.taskId!!)
                } else {
                    // the first part of the correlationId is the local task id
                    val theId = correlationId!!.split("-".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
                    if (theId.isNotEmpty()) {
                        taskDao.find(theId[0].toInt())
                    } else {
                        Logger.e(TAG, "Cannot retrieve task because of malformed correlationId")
                        null
                    }
                }
                it.task = task
            }
        }
    }

    override fun delete(src: TaskActionUpdateDetail): Int {
        // The row is fetched again by mobileId so the logs that are cleared are those of the
        // stored row, not of the caller's copy.
        return find(src.mobileId)?.let {
            CollectionUtil.clearIfNotEmpty(it.auditLogs)
            CollectionUtil.clearIfNotEmpty(it.statusLogs)
            taskActionUpdateDetailDao.delete(it)
        } ?: 0
    }

    override fun deleteById(id: Int) {
        // An unknown id does nothing and reports nothing.
        find(id)?.let {
            CollectionUtil.clearIfNotEmpty(it.auditLogs)
            CollectionUtil.clearIfNotEmpty(it.statusLogs)
            taskActionUpdateDetailDao.deleteById(id)
        }
    }

    override fun deleteByTaskId(taskId: String): Int {
        return findByWebTaskId(taskId)?.let {
            CollectionUtil.clearIfNotEmpty(it.auditLogs)
            CollectionUtil.clearIfNotEmpty(it.statusLogs)
            taskActionUpdateDetailDao.delete(it)
        } ?: 0
    }

    override fun deleteByMobileTaskId(taskMobileId: Int?): Int {
        // taskMobileId must not be null, or the !! throws before any lookup.
        return findByTaskMobileId(taskMobileId!!)?.let {
            CollectionUtil.clearIfNotEmpty(it.auditLogs)
            CollectionUtil.clearIfNotEmpty(it.statusLogs)
            taskActionUpdateDetailDao.delete(it)
        } ?: 0
    }

    override fun find(id: Int): TaskActionUpdateDetail? = taskActionUpdateDetailDao.queryForId(id)

    override fun save(src: List<TaskActionUpdateDetail>) {
        try {
            // All saves run in one batch call, so each of them writes its logs and its detail row
            // within it.
            taskActionUpdateDetailDao.callBatchTasks {
                src.forEach {
                    save(it)
                }
            }
        } catch (e: Exception) {
            // Any failure is rethrown as an SQLException that carries only the message, not the
            // original exception as its cause.
            throw SQLException(e.message)
        }
    }

    override fun findAll(): List<TaskActionUpdateDetail> = taskActionUpdateDetailDao.queryForAll()

    override fun get(id: Int): TaskActionUpdateDetail = taskActionUpdateDetailDao.queryForId(id)

    override fun create(src: TaskActionUpdateDetail) {
        taskActionUpdateDetailDao.create(src)
    }
}

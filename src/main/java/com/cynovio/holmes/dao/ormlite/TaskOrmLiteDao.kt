/*
 * Reads and writes Task rows through ORMLite, with separate DAOs for TaskInfo rows, attachments
 * and addresses. Most finders build a where clause over readyForSync, archiveDate, serviceTypeId
 * and taskStatus. Some finders log an SQLException and return an empty list, while others pass it
 * on or rethrow it. updateNoRecurse is the main write path: it merges an incoming task with its
 * stored, non-archived copy, reconciles addresses and attachments, and then updates the row.
 * Raw-query results are closed in finally blocks, and batch work goes through callBatchTasks.
 */
package com.cynovio.holmes.dao.ormlite

import com.cynovio.holmes.commons.logs.Logger
import com.cynovio.holmes.dao.AddressDao
import com.cynovio.holmes.dao.DataNotFoundException
import com.cynovio.holmes.dao.TaskAttachmentDao
import com.cynovio.holmes.dao.TaskDao
import com.cynovio.holmes.model.repo.Address
import com.cynovio.holmes.model.repo.Task
import com.cynovio.holmes.model.repo.TaskInfo
import com.j256.ormlite.dao.Dao
import com.j256.ormlite.dao.GenericRawResults
import com.j256.ormlite.stmt.SelectArg

import java.sql.SQLException
import java.text.MessageFormat
import java.util.Date
import java.util.concurrent.Callable

/**
 * taskDao is keyed by the Int mobile task id, which is why delete and find use mobileTaskId rather
 * than the String web id.
 */
class TaskOrmLiteDao (private val taskDao: Dao<Task, Int>,
                      private val taskInfoDao: Dao<TaskInfo, Int>,
                      private val taskAttachmentDao: TaskAttachmentDao,
                      private val addressDao: AddressDao) : TaskDao {

    /**
     * On SQLException this logs and returns an empty list, so callers cannot tell a failed query
     * from an empty table.
     */
    override fun findAll(): MutableList<Task> {
        val qb = this.taskDao.queryBuilder()
        try {
            return qb.query()
        } catch (e: SQLException) {
            Logger.e(TAG, "[findAll] query failed", e)
        }
        return mutableListOf()
    }

    /**
     * The three conditions are joined with AND and run on taskInfoDao, so the result holds
     * TaskInfo rows, not Task rows.
     */
    override fun findNotReadyForSyncAndArchivedIsNull(filters: List<String>): MutableList<TaskInfo> {
        val qb = this.taskInfoDao.queryBuilder()
        try {
            val where = qb.where()
            where.eq("readyForSync", false)
            where.and().isNull("archiveDate")
            where.and().`in`("taskStatus", filters)
            return where.query()
        } catch (e: SQLException) {
            Logger.e(TAG, "[findNotReadyForSyncAndArchivedIsNull] query failed", e)
        }
        return mutableListOf()
    }

    @Throws(SQLException::class)
    override fun findNotReadyForSyncAndArchivedIsNullAndServiceGroupIn(ids: Set<String>, filters: List<String>): MutableList<Task> {
        val qb = this.taskDao.queryBuilder()
        try {
            val where = qb.where()
            where.eq("readyForSync", false)
            where.and().isNull("archiveDate")
            where.and().`in`("serviceTypeId", ids)
            where.and().`in`("taskStatus", filters)
            return qb.query()
        } catch (e: SQLException) {
            Logger.e(TAG, "[findNotReadyForSyncAndArchivedIsNullAndServiceGroupIn] query failed", e)
        }
        return mutableListOf()
    }

    /**
     * Any non-null archiveDate counts as archived, whatever its value.
     */
    @Throws(SQLException::class)
    override fun findArchivedTask(): MutableList<Task> {
        val qb = this.taskDao.queryBuilder()
        try {
            val where = qb.where()
            where.isNotNull("archiveDate")
            return qb.query()
        } catch (e: SQLException) {
            Logger.e(TAG, "[findArchivedTask] query failed", e)
        }
        return mutableListOf()
    }

    /**
     * le includes tasks archived exactly at endDate; rows with a null archiveDate never match,
     * because SQL comparisons with NULL are not true.
     */
    override fun findArchivedTaskByDate(endDate: Date): MutableList<Task> {
        val qb = this.taskDao.queryBuilder()
        try {
            return qb.where().le("archiveDate", endDate).query()
        } catch (e: SQLException) {
            Logger.e(TAG, "[findArchivedTaskByDate] query failed", e)
        }
        return mutableListOf()
    }

    override fun findByReadyForSync(isForSync: Boolean): MutableList<Task> {
        val qb = this.taskDao.queryBuilder()
        try {
            return qb.where().eq("readyForSync", isForSync).query()
        } catch (e: SQLException) {
            Logger.e(TAG, "[findByReadyForSync] query failed", e)
        }
        return mutableListOf()
    }

    /**
     * Every clause is joined with OR, so a row matches if any one holds. For example,
     * pendingSubmit=true and readyForSync=false gives pendingSubmit = true OR readyForSync = false
     * OR syncStatus = Started.
     */
    override fun findByPendingSubmitOrReadyForSync(pendingSubmit: Boolean, readyForSync: Boolean): List<Task> {
        try {
            val qb = this.taskDao.queryBuilder()
            val where = qb.where()

            // pendingSubmit and readyforSync conditions
            where.eq("pendingSubmit", pendingSubmit)
            where.or().eq("readyForSync", readyForSync)

            // sync status
            if (readyForSync) {
                where.or().eq("syncStatus", Task.SyncStatus.Ready.value)
            }
            // The Started status is added only when pendingSubmit is requested, just as the Ready
            // status is tied to readyForSync.
            if (pendingSubmit) {
                where.or().eq("syncStatus", Task.SyncStatus.Started.value)
            }

            return qb.query()
        } catch (e: SQLException) {
            Logger.e(TAG, "[findByPendingSubmitOrReadyForSync] query failed", e)
        }
        return mutableListOf()
    }

    /**
     * There is no try/catch here, so unlike most finders above, an SQLException reaches the
     * caller.
     */
    @Throws(SQLException::class)
    override fun findNotPendingTaskByServiceTypeId(serviceTypeId: String): MutableList<Task> {
        val qb = this.taskDao.queryBuilder()
        val where = qb.where()
        where.eq("readyForSync", false)
        where.and().eq("serviceTypeId", serviceTypeId)
        return qb.query()
    }

    /**
     * Each id is looked up separately through find, and ids with no row are skipped. The result
     * follows the order of taskIds, and a repeated id gives a repeated entry.
     */
    @Throws(SQLException::class)
    override fun findByTaskId(taskIds: List<Int>): MutableList<Task> {
        val result = mutableListOf<Task>()
        for (taskId in taskIds) {
            val task = find(taskId)
            if (task != null) {
                result.add(task)
            }
        }
        return result
    }

    /**
     * Any failure is rethrown as SQLException carrying only the original message.
     */
    @Throws(SQLException::class)
    override fun delete(src: Task): Int {
        try {
            return this.taskDao.deleteById(src.mobileTaskId)
        } catch (e: Exception) {
            throw SQLException(e.message)
        }
    }

    @Throws(SQLException::class)
    override fun create(src: Task) {
        this.taskDao.create(src)
    }

    /**
     * This issues an update, so the row must already exist; create is the insert path.
     */
    @Throws(SQLException::class)
    override fun save(src: Task) {
        this.taskDao.update(src)
    }

    /**
     * The updates run inside callBatchTasks so ORMLite can group them. Any exception, including
     * one from a single save, surfaces as an SQLException.
     */
    @Throws(SQLException::class)
    override fun save(src: List<Task>) {
        try {
            this.taskDao.callBatchTasks(Callable<Unit> {
                for (task in src) {
                    save(task)
                }
            })
        } catch (e: Exception) {
            throw SQLException(e.message)
        }

    }

    /**
     * The order matters. The stored task is resolved before the final address saves, so the
     * incoming addresses take over the stored address ids. Attachments are reconciled only after
     * mobileTaskId is known.
     */
    @Throws(SQLException::class)
    override fun updateNoRecurse(task: Task) {
        if (task.capturedMobileLocation != null && task.capturedMobileLocation!!.mobileAddressId != 0) {
            this.addressDao.save(task.capturedMobileLocation!!)
            task.capturedMobileLocation = task.capturedMobileLocation
        }

        // The stored copy is looked up by mobileTaskId, or by the web id when mobileTaskId is 0.
        val exisitingTask = findExistingNonArchiveTask(task)
        if (exisitingTask != null) {
            // Taking the stored mobileTaskId makes the final update target the existing row.
            task.mobileTaskId =  exisitingTask.mobileTaskId
            task.dispatchAddress = copyAndSaveAddress(task.dispatchAddress, exisitingTask.dispatchAddress)
            task.capturedMobileLocation = copyAndSaveAddress(task.capturedMobileLocation,
                    exisitingTask.capturedMobileLocation)
        }

        // The dispatch address is saved only after reconciliation, so it carries the reused
        // address id.
        if (task.dispatchAddress != null) {
            this.addressDao.save(task.dispatchAddress!!)
            task.dispatchAddress = task.dispatchAddress
        }

        // This reads the stored attachments by task.mobileTaskId, so that id must already be
        // settled.
        createOrSetAttachment(task)

        if (task.capturedMobileLocation != null) {
            this.addressDao.save(task.capturedMobileLocation!!)
            task.capturedMobileLocation = task.capturedMobileLocation
        }
        this.taskDao.update(task)
    }

    /**
     * This matches the server-side "id" column and returns the first hit, or null.
     */
    @Throws(SQLException::class)
    override fun findByWebTaskId(webTaskId: String): Task? {
        val builder = this.taskDao.queryBuilder()
        builder.where().eq("id", webTaskId)
        return this.taskDao.queryForFirst(builder.prepare())
    }

    @Throws(SQLException::class)
    override fun find(id: Int): Task? {
        return this.taskDao.queryForId(id)
    }

    /**
     * The caller's SQL runs without bound arguments. The result is ORMLite's row count, or 0 when
     * the statement fails.
     */
    override fun deleteTasks(query: String): Int {
        return try {
            taskDao.executeRawNoArgs(query)
        } catch (e: SQLException) {
            Logger.e(TAG, "[deleteTasks] query failed.", e)
            0
        }
    }

    /**
     * Matching tasks are loaded first and then removed one at a time through delete, so each
     * removal is logged with its ids.
     */
    @Throws(SQLException::class)
    override fun deleteByServiceTypeIds(serviceTypeIds: List<String>) {
        try {
            val tasks = this.taskDao.queryBuilder().where().`in`("serviceTypeId", serviceTypeIds).query()
            Logger.i(TAG, MessageFormat.format("Deleting task by service type ids in {0} ", serviceTypeIds))
            for (task in tasks) {
                delete(task)
                Logger.i(TAG, MessageFormat.format("Deleted task [ id  = {0}, service type id = {1} ]",
                        task.id, task.serviceTypeId))
            }
        } catch (e: Exception) {
            throw SQLException(e.message)
        }
    }

    /**
     * Rows are mapped with taskDao's raw row mapper, so the query must return columns that Task
     * maps. The results are closed in finally on every path.
     */
    override fun searchTasks(query: String): MutableList<Task> {
        var results:GenericRawResults<Task>? = null
        return try {
            results = this.taskDao.queryRaw(query, this.taskDao.rawRowMapper)
            results!!.results
        } catch (e: SQLException) {
            Logger.e(TAG, "[searchTasks] query failed.", e)
            mutableListOf()
        } finally {
            closeRawResults(results)
        }
    }

    /**
     * The SelectArg placeholders are bound after the builder is built. The input is wrapped in %,
     * so "12" matches taskNumber "A-120". Results are sorted by priority, ascending.
     */
    @Throws(SQLException::class)
    override fun findByTaskNumberOrDisplayText(input: String, filters: List<String>): MutableList<Task> {
        val taskNumber = SelectArg()
        val displayText = SelectArg()
        val builder = this.taskDao.queryBuilder()
        builder.where().like("taskNumber", taskNumber).
                or().like("displayText", displayText).and().
                eq("readyForSync", false).and().isNull("archiveDate").and().
                `in`("taskStatus", filters)
        builder.orderBy("priority", true)
        taskNumber.setValue("%$input%")
        displayText.setValue("%$input%")
        return this.taskDao.query(builder.prepare())
    }

    /**
     * Unlike delete, this keeps the original exception as the cause.
     */
    @Throws(SQLException::class)
    override fun findByServiceTypeIds(serviceTypeIds: List<String>): MutableList<Task> {
        try {
            return taskDao.queryBuilder().where().
                    `in`("servicetypeId", serviceTypeIds).query()
        } catch (e: Exception) {
            throw SQLException(e.message, e)
        }
    }

    /**
     * This behaves like find but throws DataNotFoundException instead of returning null.
     */
    @Throws(SQLException::class, DataNotFoundException::class)
    override fun get(id: Int): com.cynovio.holmes.model.repo.Task {
        val task = this.find(id)
        if (task == null) {
            throw DataNotFoundException("Task with ID '$id' Not Found")
        }
        return task
    }

    /**
     * The first column of the first row is parsed as an Int; for example, a COUNT query returning
     * "42" gives 42. A failed query or a non-numeric value gives 0.
     */
    override fun count(query: String): Int {
        var results:GenericRawResults<Array<String>>? = null
        return try {
            results = this.taskDao.queryRaw(query)
            val countArray = results!!.firstResult
            return countArray[0].toInt()
        } catch (e: SQLException) {
            Logger.e(TAG, "[count] query failed.", e)
            0
        } catch (e: NumberFormatException) {
            Logger.e(TAG, "[count] result is not a number.", e)
            0
        } finally {
            closeRawResults(results)
        }
    }

    /**
     * Nothing happens when task.attachments is null. Otherwise, each stored attachment with a
     * nonzero id that is absent from the incoming list (by equals) is deleted along with its
     * captured location. Every incoming attachment is then saved.
     */
    private fun createOrSetAttachment(task: Task) {
        val listOfServerAttachments = task.attachments
        if (listOfServerAttachments != null) {
            val listOfDbAttachments = this.taskAttachmentDao.getTaskAttachments(task.mobileTaskId)
            for (attachment in listOfDbAttachments) {
                if (attachment.mobileTaskAttachmentId != 0) {
                    if (!listOfServerAttachments.contains(attachment)) {
                        val address = attachment.capturedLocation
                        if (address != null) {
                            this.addressDao.delete(address)
                        }
                        this.taskAttachmentDao.delete(attachment)
                    }
                }
            }
            for (attachment in listOfServerAttachments) {
                // An attachment that already points to a task keeps that reference; only a missing
                // one is filled in.
                if (attachment.task == null) {
                    attachment.task = task
                }
                this.taskAttachmentDao.save(attachment)
            }
        }
    }


    /**
     * Close errors are logged and swallowed, so they never replace the query's own result or
     * exception.
     */
    private fun closeRawResults(results: GenericRawResults<*>?) {
        if (results != null) {
            try {
                results.close()
            } catch (e: SQLException) {
                Logger.e(TAG, "[closeRawResults] cannot close results", e)
            }

        }
    }

    /**
     * Returns null whenever the found row is archived, even if it was found by mobile id.
     */
    private fun findExistingNonArchiveTask(task: Task): Task? {

        var result: Task? = null
        if (task.mobileTaskId == 0 && task.id != null) {
            result = this.taskDao.queryBuilder().where().eq("id", task.id!!).and().
                    isNull("archiveDate").queryForFirst()
        } else if (task.mobileTaskId != 0) {
            result = this.find(task.mobileTaskId)
        }

        return if (result == null || result.isArchive) {
            null
        } else {
            result
        }

    }

    /**
     * With no existing address, update is returned as is. With both present, update takes the
     * existing id; for example, existing id 5 and update id 9 delete address 5 and set update's id
     * to 5. With only an existing address, it is deleted and null is returned.
     */
    private fun copyAndSaveAddress(update: Address?, existingAddress: Address?): Address? {
        if (existingAddress == null) {
            return update
        }
        if (update != null) {
            if (existingAddress.mobileAddressId != update.mobileAddressId) {
                this.addressDao.delete(existingAddress)
            }
            update.mobileAddressId = existingAddress.mobileAddressId
        } else {
            this.addressDao.delete(existingAddress)
        }
        return update
    }

    /**
     * The caller's block runs inside taskDao.callBatchTasks, and any exception propagates.
     */
    override fun callBatchTask(batchTasks: () -> Unit) =
            taskDao.callBatchTasks(Callable<Unit>{batchTasks()})

    companion object {

        // This tag labels every log line written by this class.
        private val TAG = TaskOrmLiteDao::class.java.simpleName
    }
}

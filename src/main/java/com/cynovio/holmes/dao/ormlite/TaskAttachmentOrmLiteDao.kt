/*
 * Wraps an ORMLite Dao for TaskAttachment rows. Only create inserts rows, because save updates
 * rows that already exist. get and findAll are not implemented and throw NotImplementedException.
 */
package com.cynovio.holmes.dao.ormlite

import com.cynovio.holmes.dao.AddressDao
import com.cynovio.holmes.dao.TaskAttachmentDao
import com.cynovio.holmes.model.repo.TaskAttachment
import com.j256.ormlite.dao.Dao
import org.apache.commons.lang3.NotImplementedException

class TaskAttachmentOrmLiteDao(private val taskAttachmentDao: Dao<TaskAttachment, Int>,
                                private val addressDao: AddressDao) : TaskAttachmentDao {

    override fun delete(src: TaskAttachment): Int {
        // Membership is checked by loading every attachment and comparing with contains, so this
        // depends on TaskAttachment's equals. A match is then deleted by mobileTaskAttachmentId,
        // and anything else returns 0.
        return if (taskAttachmentDao.queryForAll().contains(src)) {
            taskAttachmentDao.deleteById(src.mobileTaskAttachmentId)
        } else {
            0
        }
    }

    override fun delete(attachmentList: List<TaskAttachment>): Int {
        return taskAttachmentDao.delete(attachmentList)
    }

    override fun save(src: TaskAttachment) {
        // This is an update only, so a new attachment must go through create first.
        taskAttachmentDao.update(src)
    }

    override fun getTaskAttachments(taskId: Int): List<TaskAttachment> = taskAttachmentDao.queryBuilder().where().eq("taskId", taskId).query()

    override fun get(id: Int): TaskAttachment {
        throw NotImplementedException("Method not yet implemented")
    }

    /**
     * Matches the "id" column and returns the first hit, or null when there is none.
     */
    override fun find(id: Int): TaskAttachment? = taskAttachmentDao.queryBuilder().where().eq("id", id).queryForFirst()

    override fun findAll(): List<TaskAttachment> {
        throw NotImplementedException("Method not yet implemented")
    }

    override fun save(src: List<TaskAttachment>) {
        src.apply {
            forEach {
                save(it)
            }
        }
    }

    override fun create(src: TaskAttachment) {
        taskAttachmentDao.create(src)
    }

    override fun callBatchTask(batchTasks: () -> Unit) {
        // Runs the caller's block inside ORMLite's callBatchTasks so that several DAO calls can be
        // grouped into one batch.
        taskAttachmentDao.callBatchTasks { batchTasks() }
    }

    companion object {
        private val TAG = "TaskAttachmentOrmLiteDao"
    }
}

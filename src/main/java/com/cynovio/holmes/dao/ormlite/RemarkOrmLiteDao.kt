/*
 * Maps Remark persistence onto an ORMLite Dao keyed by Int, and adds lookups by a web-side id and
 * by the mobile task id. Creating and saving are kept apart: create inserts a new row, while save
 * only updates an existing one. The list save repeats the single save for each element.
 */
package com.cynovio.holmes.dao.ormlite

import com.cynovio.holmes.dao.DataNotFoundException
import com.cynovio.holmes.dao.RemarkDao
import com.cynovio.holmes.model.repo.Remark
import com.j256.ormlite.dao.Dao
import org.apache.commons.lang3.NotImplementedException
import java.sql.SQLException

/**
 * 备注数据访问对象
 */
class RemarkOrmLiteDao(private val remarkDao: Dao<Remark, Int>) : RemarkDao {
    @Throws(SQLException::class, DataNotFoundException::class)
    override operator fun get(id: Int): Remark {
        throw NotImplementedException("Method not yet implemented")
    }

    @Throws(SQLException::class)
    override fun find(id: Int): Remark? {
        throw NotImplementedException("Method not yet implemented")
    }

    @Throws(SQLException::class)
    override fun findAll(): List<Remark> {
        throw NotImplementedException("Method not yet implemented")
    }

    @Throws(SQLException::class)
    override fun findByWebRemarkId(webFormId: String): Remark? {
        val builder = remarkDao.queryBuilder()
        // Compares the "id" column with the string argument; queryForFirst then returns the first
        // matching row, or null when none matches.
        builder.where().eq("id", webFormId)
        return remarkDao.queryForFirst(builder.prepare())
    }

    @Throws(SQLException::class)
    override fun findByMobileTaskId(taskMobileId: Int): List<Remark> {
        val builder = remarkDao.queryBuilder()
        // Returns every remark whose taskId column equals the argument; an empty list means the
        // task has none.
        builder.where().eq("taskId", taskMobileId)
        return builder.query()
    }

    @Throws(SQLException::class)
    override fun save(src: List<Remark>) {
        // Each remark is written by its own update call, so an empty list writes nothing, and no
        // batch groups these calls here.
        for (remark in src) {
            save(remark)
        }
    }

    @Throws(SQLException::class)
    override fun create(src: Remark) {
        remarkDao.create(src)
    }

    @Throws(SQLException::class)
    override fun save(src: Remark) {
        // update only changes a row that already exists with this remark's id, so a remark not yet
        // stored must go through create first.
        remarkDao.update(src)
    }

    @Throws(SQLException::class)
    override fun delete(src: Remark): Int {
        // Returns the count of rows ORMLite deleted for this remark.
        return remarkDao.delete(src)
    }
}

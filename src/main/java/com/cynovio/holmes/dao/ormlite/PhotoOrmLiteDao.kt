/*
 * Adapts an ORMLite Dao keyed by Int to the app's PhotoDao interface, so callers work with Photo
 * records without touching ORMLite directly. find, the single-photo save, delete by id and
 * callBatchTask each hand their work straight to the wrapped photoDao, and the class keeps no
 * state of its own beyond it.
 */
package com.cynovio.holmes.dao.ormlite

import com.cynovio.holmes.dao.DataNotFoundException
import com.cynovio.holmes.dao.PhotoDao
import com.cynovio.holmes.model.repo.Photo
import com.j256.ormlite.dao.Dao
import org.apache.commons.lang3.NotImplementedException
import java.sql.SQLException

/**
 * 图片数据访问对象
 */
class PhotoOrmLiteDao(private val photoDao: Dao<Photo, Int>) : PhotoDao {

    @Throws(SQLException::class, DataNotFoundException::class)
    override operator fun get(id: Int): Photo {
        throw NotImplementedException("Method not yet implemented")
    }

    @Throws(SQLException::class)
    override fun find(id: Int): Photo? {
        return photoDao.queryForId(id)
    }

    @Throws(SQLException::class)
    override fun findAll(): List<Photo> {
        throw NotImplementedException("Method not yet implemented")
    }

    @Throws(SQLException::class)
    override fun save(src: List<Photo>) {
        throw NotImplementedException("Method not yet implemented")
    }

    @Throws(SQLException::class)
    override fun create(src: Photo) {
        throw NotImplementedException("Method not yet implemented")
    }

    @Throws(SQLException::class)
    override fun save(src: Photo) {
        // createOrUpdate inserts the photo when no row with its id exists and updates that row
        // otherwise, so one call serves both new and stored photos.
        photoDao.createOrUpdate(src)
    }

    @Throws(SQLException::class)
    override fun delete(src: Photo): Int {
        throw NotImplementedException("Method not yet implemented")
    }

    @Throws(SQLException::class)
    override fun delete(id: Int?): Int {
        // Returns the number of rows ORMLite removed, which is 0 when no photo has this id.
        return photoDao.deleteById(id)
    }

    override fun callBatchTask(batchTasks: () -> Unit) {
        // The caller's function is wrapped as the Callable that ORMLite's callBatchTasks runs, so
        // all writes it makes are grouped into one batch on the wrapped Dao.
        photoDao.callBatchTasks({ batchTasks() })
    }
}

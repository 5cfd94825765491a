/*
 * Photo data access keyed by Int, with delete by a nullable id and a batch task hook.
 */
package com.cynovio.holmes.dao

import com.cynovio.holmes.model.repo.Photo

import java.sql.SQLException

/**
 *
 *
 * PhotoDao for repository Photo
 */
interface PhotoDao : DaoTemplate<Photo, Int> {
    @Throws(SQLException::class)
    fun delete(id: Int?): Int

    /**
     * Takes a no-argument lambda and declares no SQLException.
     */
    fun callBatchTask(batchTasks: () -> Unit)
}

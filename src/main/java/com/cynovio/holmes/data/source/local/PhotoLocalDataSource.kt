/*
 * Reads and deletes photos by integer id through a PhotoDao. getPhoto has two forms: one reports
 * through LoadDataCallback, and the other returns the photo, or null when the query throws
 * SQLException. Bulk deletion runs inside the DAO's batch task, so the loop and its callback both
 * run within that call.
 */
package com.cynovio.holmes.data.source.local

import com.cynovio.holmes.commons.data.source.LoadDataCallback
import com.cynovio.holmes.dao.PhotoDao
import com.cynovio.holmes.data.source.PhotoDataSource
import com.cynovio.holmes.model.repo.Photo
import java.sql.SQLException

class PhotoLocalDataSource(private val photoDao: PhotoDao) : PhotoDataSource {

    override fun getPhoto(id: Int, callback: LoadDataCallback<Photo>) {

        try {
            callback.onSuccess(photoDao.find(id))
        } catch (e: SQLException) {

            callback.onFailure(e)
        }

    }

    override fun getPhoto(id: Int): Photo? {

        try {
            return photoDao.find(id)
        } catch (e: SQLException) {

            return null
        }

    }

    override fun deletePhoto(id: Int, callback: LoadDataCallback<Void>) {

        try {
            photoDao.delete(id)
            callback.onSuccess(null)
        } catch (e: SQLException) {

            callback.onFailure(e)
        }

    }

    override fun deletePhoto(ids: List<Int>, callback: LoadDataCallback<Void>) {

        photoDao.callBatchTask {

            // Holds only the most recent failure. Deletion keeps going past errors, so when
            // onFailure is called some ids may already be gone and any earlier exceptions are
            // lost.
            var e: Exception? = null
            for (number in ids) {
                val intValue = number.toInt()

                try {
                    photoDao.delete(intValue)
                } catch (ex: Exception) {

                    e = ex
                }

            }
            if (e == null) callback.onSuccess(null) else callback?.onFailure(e)
        }
    }
}

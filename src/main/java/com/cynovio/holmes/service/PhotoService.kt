package com.cynovio.holmes.service

import android.net.Uri
import com.cynovio.holmes.commons.logs.Logger
import com.cynovio.holmes.model.repo.Photo
import java.sql.SQLException

/**
 * Service to retrieve & save objects for Photo module
 *
 */

@Deprecated("")
class PhotoService : HolmesService() {

    @Throws(SQLException::class)
    fun save(photo: Photo) {
        val photoDao = daoFactory?.photoDao
        photoDao?.save(photo)
        Logger.d(TAG, "Photo Save")

    }

    /**
     * Null means a failed query or a missing DAO.
     */
    fun find(id: Int): Photo? {
        val photoDao = daoFactory?.photoDao
        try {
            return photoDao?.find(id)
        } catch (e: SQLException) {
            Logger.e(TAG, "Error querying task.", e)
            return null
        }

    }

    /**
     * The name is the last segment of the uri path, e.g. "/dcim/img_1.jpg" gives "img_1.jpg";
     * the uri must have a path.
     */
    fun getImageFileName(uri: Uri): String {
        val filePath = uri.path!!
        return filePath.substring(filePath.lastIndexOf("/") + 1)

    }

    companion object {
        private val TAG = "PhotoService"
    }
}

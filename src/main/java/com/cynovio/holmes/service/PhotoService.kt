package com.cynovio.holmes.service

import android.net.Uri
import com.cynovio.holmes.commons.logs.Logger
import com.cynovio.holmes.model.repo.Photo
import java.io.File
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
     * The name comes from the original uri path whether or not the rename succeeds, e.g.
     * "/dcim/img_1.jpg" gives "img_1.jpg"; the uri must have a path.
     */
    fun getImageFileName(uri: Uri): String {
        val file = File(uri.path)
        val dstPath = "imageFile"
        val newFile = File(dstPath)
        val success = file.renameTo(newFile)
        if (success) {
            Logger.i(TAG, "File path successfully renamed.")
        }
        val filePath = uri.path!!
        return filePath.substring(filePath.lastIndexOf("/") + 1)

    }

    companion object {
        private val TAG = "PhotoService"
    }
}

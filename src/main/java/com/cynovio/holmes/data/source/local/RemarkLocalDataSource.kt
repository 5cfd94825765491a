/*
 * Stores remarks locally together with any attachment and its captured location, using three DAOs.
 * Both write paths go in the order location, attachment, remark. createRemarks handles a single
 * remark and stops at the first exception, while saveRemarks works through a whole list and keeps
 * going. Any Exception, not only SQLException, is reported through onFailure.
 */
package com.cynovio.holmes.data.source.local

import com.cynovio.holmes.commons.data.source.LoadDataCallback
import com.cynovio.holmes.dao.AddressDao
import com.cynovio.holmes.dao.RemarkDao
import com.cynovio.holmes.dao.TaskAttachmentDao
import com.cynovio.holmes.data.source.RemarkDataSource
import com.cynovio.holmes.model.repo.Remark

class RemarkLocalDataSource(private val remarkDao: RemarkDao, private val attachmentDao: TaskAttachmentDao, private val addressDao: AddressDao) : RemarkDataSource {


    override fun createRemarks(remark: Remark, callback: LoadDataCallback<Remark>) {
        try {

            val attachment = remark.attachment

            if (attachment != null) {

                if (attachment.capturedLocation != null) {
                    addressDao.create(attachment.capturedLocation!!)
                }

                attachmentDao.create(attachment)
            }

            remarkDao.create(remark)
            callback.onSuccess(remark)
        } catch (e: Exception) {
            callback.onFailure(e)
        }

    }

    override fun saveRemarks(remarks: List<Remark>, callback: LoadDataCallback<List<Remark>>) {
        // Only the last error is kept. Remarks after a failure are still saved, so onFailure can
        // follow a partly written list.
        var error: Exception? = null

        for (remark in remarks) {
            try {

                val attachment = remark.attachment

                if (attachment != null) {

                    if (attachment.capturedLocation != null) {
                        addressDao.save(attachment.capturedLocation!!)
                    }

                    attachmentDao.save(attachment)
                }

                remarkDao.save(remark)
            } catch (e: Exception) {
                error = e
            }

        }

        if (error != null) {

            callback.onFailure(error)
        } else {

            callback.onSuccess(remarks)
        }
    }

    override fun findAllRemarks(mobileId: Int, callback: LoadDataCallback<List<Remark>>) {

        // The lookup uses the task's mobile id, and any thrown exception goes to onFailure instead
        // of reaching the caller.
        try {
            callback.onSuccess(remarkDao.findByMobileTaskId(mobileId))
        } catch (e: Exception) {
            callback.onFailure(e)
        }

    }
}

/*
 * Writes Remark records through the remarkDao fetched on each call and logs after each write.
 * SQLException reaches the caller, and a null daoFactory turns both calls into no-ops that still
 * log.
 */
package com.cynovio.holmes.service

import com.cynovio.holmes.commons.logs.Logger
import com.cynovio.holmes.model.repo.Remark
import java.sql.SQLException

@Deprecated("")
class RemarkService : HolmesService() {

    @Throws(SQLException::class)
    fun create(remark: Remark) {
        val remarkDao = daoFactory?.remarkDao
        remarkDao?.create(remark)
        Logger.i(TAG, "Created Remark")

    }

    @Throws(SQLException::class)
    fun save(remark: Remark) {
        val remarkDao = daoFactory?.remarkDao
        remarkDao?.save(remark)
        Logger.i(TAG, "Save Remark")

    }

    companion object {
        private val TAG = "RemarkService"
    }
}

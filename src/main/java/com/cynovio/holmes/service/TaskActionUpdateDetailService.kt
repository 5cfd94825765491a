/*
 * Thin wrappers over the task action update detail DAO reached through daoFactory, where a null
 * factory or DAO means nothing is done. The pending check and the lookup by task mobile id log an
 * SQLException and fall back to false or null. The save logs the exception and then rethrows it.
 */
package com.cynovio.holmes.service

import com.cynovio.holmes.commons.logs.Logger
import com.cynovio.holmes.model.repo.TaskActionUpdateDetail
import java.sql.SQLException

@Deprecated(message = "")
class TaskActionUpdateDetailService : HolmesService() {

    /**
     * Query for pending task action update details.
     *
     * @return true if there's pending updates, false if not.
     */
    fun hasPendingOnlineTaskActionUpdateDetails() : Boolean {
        try {
            // Null when daoFactory or the DAO is null, which falls through to false.
            val pendingTasks = daoFactory?.taskActionUpdateDetailDao?.countAllPendingWithTask()

            if (pendingTasks != null) {
                // Any positive count means pending, for example 1 gives true; a count of 0 gives
                // false.
                return pendingTasks > 0L
            }

        } catch (e : SQLException) {
            Logger.e(TAG, "Error hasPendingOnlineTaskActionUpdateDetails.", e)
        }


        return false
    }


    /**
     * Save TaskActionUpdateDetail from entity.
     *
     * @param taskActionUpdateDetail
     */
    @Throws(SQLException::class)
    fun saveTaskActionUpdateDetail(taskActionUpdateDetail : TaskActionUpdateDetail) {
        try {
            // A failed save is logged and passed on to the caller.
            daoFactory?.taskActionUpdateDetailDao?.save(taskActionUpdateDetail)
        } catch (e : SQLException) {
            Logger.e(TAG, "Error saving task action update detail.", e)
            throw e
        }
    }

    /**
     * Passes the DAO's result straight through; it returns null on an SQLException or when the
     * factory or DAO is null.
     */
    fun getTaskActionUpdateDetailIdByTaskMobileId(taskMobileId : Int) : TaskActionUpdateDetail? {
        try {
            return daoFactory?.taskActionUpdateDetailDao?.findByTaskMobileId(taskMobileId)
        } catch (e : SQLException) {
            Logger.e(TAG, "Error on getting task action update detail by mobile id.", e)
            return null
        }

    }

    companion object {
        private val TAG = TaskActionUpdateDetailService::class.java.simpleName
    }

}

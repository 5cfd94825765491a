/*
 * Deletes the tasks whose service type id is in the given list, as ServiceTypeService.replaceAll
 * uses it; an SQLException is logged rather than thrown, and a null factory makes the call do
 * nothing.
 */
package com.cynovio.holmes.service

import com.cynovio.holmes.commons.logs.Logger
import java.sql.SQLException

@Deprecated(message = "")
class TaskDeleteService : HolmesService() {

    internal fun deleteTasksByServiceTypeIds(serviceTypeIds: List<String>) {
        try {
            daoFactory?.taskDao?.deleteByServiceTypeIds(serviceTypeIds)
        } catch (e: SQLException) {
            Logger.e(TAG, "Error deleting task.", e)
        }


    }


    companion object {
        private val TAG = TaskDeleteService::class.java.simpleName
    }

}

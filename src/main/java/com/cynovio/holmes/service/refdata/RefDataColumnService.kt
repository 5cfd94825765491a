/*
 * Wraps the reference data column DAO so that callers get null, an empty list or a zero count
 * instead of an SQLException, which is logged. Deleting a column also removes its values through a
 * RefDataValueService created by this service. Deleting by table id runs every column of that
 * table through the same single-column delete.
 */
package com.cynovio.holmes.service.refdata

import com.cynovio.holmes.commons.logs.Logger
import com.cynovio.holmes.dao.refdata.RefDataColumnDao
import com.cynovio.holmes.model.repo.refdata.RefDataColumn
import com.cynovio.holmes.service.HolmesService
import java.sql.SQLException

/**Service for RefData Column table*/
class RefDataColumnService : HolmesService() {

    private val TAG = RefDataColumnService::class.java.simpleName
    private val refDataColumnDao: RefDataColumnDao
    private val refDataValueService: RefDataValueService

    init {
        // referenceDaoFactory is inherited from HolmesService; the !! makes construction throw a
        // NullPointerException when it is null.
        refDataColumnDao = referenceDaoFactory!!.refDataColumnDao
        refDataValueService = RefDataValueService()
    }

    /** Find RefData Column by id */
    fun findById(id: String): RefDataColumn? {
        try {
            return refDataColumnDao.find(id)
        } catch (e: SQLException) {
            Logger.e(TAG, "Querying RefDataColumn by id ", e)
        }
        return null
    }

    /** Find all RefData Columns */
    fun findAll(): List<RefDataColumn> {
        try {
            return refDataColumnDao.findAll()
        } catch (e: SQLException) {
            Logger.e(TAG, "Querying all RefDataColumn ", e)
        }
        return emptyList()
    }

    /**Find Key Column By Table Id*/
    fun findKeyColumn(tableId: String): RefDataColumn? {
        try {
            return refDataColumnDao.findKeyByTableId(tableId)
        } catch (e: SQLException) {
            Logger.e(TAG, "Querying Key RefDataColumn By Table Id ", e)
        }
        return null
    }

    /** Delete RefData Column */
    fun delete(refDataColumn: RefDataColumn): Int {
        var deleted = 0
        try {
            // The column row is deleted first, so an SQLException there skips the value cleanup
            // and returns 0. A column with a null id throws a NullPointerException at the next
            // line, and this catch does not handle it.
            deleted = refDataColumnDao.delete(refDataColumn)
            refDataValueService.deleteByColumnId(refDataColumn.id!!)
        } catch (e: SQLException) {
            Logger.e(TAG, "Deleting RefDataColumn", e)
        }
        return deleted
    }

    /**Delete all Columns by Table id*/
    fun deleteByTableId(tableId: String) {
        try {
            // An SQLException from the column lookup ends the whole loop. An SQLException from one
            // column's delete is caught inside delete, so the remaining columns are still
            // processed.
            for (column in refDataColumnDao.findColumnsByTableId(tableId)) {
                delete(column)
            }
        } catch (e: SQLException) {
            Logger.e(TAG, "Deleting RefDataColumn ", e)
        }
    }
}

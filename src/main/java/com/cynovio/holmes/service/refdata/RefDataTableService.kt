/*
 * Applies batches of reference-data table sync logs to local storage and records the highest
 * version synced. createOrUpdate sorts logs by operation code. Deletions go one at a time through
 * delete, which also removes the table's columns through the column service. All other logs are
 * unwrapped and saved in one DAO call. The greatest log version is then written to the data log,
 * where maxVersion reads it back. SQL errors are logged and swallowed, so callers get empty lists
 * or zero rather than exceptions.
 */
package com.cynovio.holmes.service.refdata

import com.cynovio.holmes.commons.logs.Logger
import com.cynovio.holmes.commons.util.collection.CollectionUtil
import com.cynovio.holmes.commons.util.collection.Transformer
import com.cynovio.holmes.dao.refdata.DataLogDao
import com.cynovio.holmes.dao.refdata.RefDataTableDao
import com.cynovio.holmes.data.source.DataLogDataSource
import com.cynovio.holmes.model.repo.refdata.RefDataTable
import com.cynovio.holmes.service.HolmesService
import com.cynovio.holmes.service.refdata.model.RefDataTableSyncLogs
import java.sql.SQLException

class RefDataTableService : HolmesService(), RefDataServiceContract<RefDataTableSyncLogs> {

    private val refDataTableDao: RefDataTableDao
    private val refDataLogDao: DataLogDao
    private val refDataColumnService: RefDataColumnService

    /**
     * Both DAOs come from the inherited referenceDaoFactory, and the !! makes construction throw
     * if it is null.
     */
    init {
        refDataTableDao = referenceDaoFactory!!.refDataTableDao
        refDataLogDao = referenceDaoFactory!!.dataLogDao
        refDataColumnService = RefDataColumnService()
    }

    override fun createOrUpdate(refDataTableSyncLogs: List<RefDataTableSyncLogs>) {
        if (!refDataTableSyncLogs.isEmpty()) {
            try {
                val toDeleteLogs = ArrayList<RefDataTableSyncLogs>() //to Delete
                val toBeAddedLogs = ArrayList<RefDataTableSyncLogs>() //to Add

                for (log in refDataTableSyncLogs) {
                    // operation 3 marks a deletion
                    if (log.operation == 3) {
                        toDeleteLogs.add(log)
                    } else {
                        toBeAddedLogs.add(log)
                    }
                }

                val refDataTableLogTransformer = object : Transformer<RefDataTable, RefDataTableSyncLogs> {
                    override fun transform(objectToTransform: RefDataTableSyncLogs): RefDataTable {
                        return objectToTransform.data!!
                    }
                }

                // Every non-delete log must carry data, since the transformer's !! throws
                // NullPointerException, which the SQLException handler does not catch.
                val refDataTables = CollectionUtil.transform<RefDataTable, RefDataTableSyncLogs>(toBeAddedLogs, refDataTableLogTransformer)
                refDataTableDao.createOrUpdate(refDataTables)

                for (log in toDeleteLogs) {
                    delete(log.data)
                }

                // The comparator ranks higher versions first: comparing version 5 with 7 gives 1,
                // so 7 comes before 5.
                val maxSyncLog = CollectionUtil.findOne<RefDataTableSyncLogs>(refDataTableSyncLogs, Comparator<RefDataTableSyncLogs> { log, log2 ->
                    if (log2.version < log.version) -1 else if (log2.version == log.version) 0 else 1
                })
                // This runs only if saves and deletes finished without SQLException, so a failed
                // batch leaves the stored version unchanged.
                refDataLogDao.updateLastVersion(DataLogDataSource.REF_DATA_TABLE_ENTITY_TYPE, maxSyncLog!!.version)
            } catch (e: SQLException) {
                Logger.e(TAG, "Error replacing RefDataTables ", e)
            }

        } else {
            Logger.i(TAG, "Unable to Replace all : Empty Reference Data Table List")
        }
    }

    fun findAll(): List<RefDataTable> {
        var refDataTables: List<RefDataTable> = emptyList()
        try {
            refDataTables = refDataTableDao.findAll()
        } catch (e: SQLException) {
            Logger.e(TAG, "Error querying all RefDataTable ", e)
        }

        return refDataTables
    }

    fun delete(refDataTable: RefDataTable?): Int {
        var deleted = 0
        try {
            // Columns are removed by table id only after the table delete succeeds; on
            // SQLException the method returns 0.
            deleted = refDataTableDao.delete(refDataTable!!)
            refDataColumnService.deleteByTableId(refDataTable.id!!)
        } catch (e: SQLException) {
            Logger.e(TAG, "Error Deleting RefDataTable ", e)
        }

        return deleted
    }

    override val maxVersion: Int get() {
        var maxVersion = 0
        try {
            // Any exception, or a null lastVersion, yields 0.
            maxVersion = refDataLogDao.findByDataType(DataLogDataSource.REF_DATA_TABLE_ENTITY_TYPE).lastVersion ?: 0
        } catch (e: Exception) {
        }

        return maxVersion
    }


    companion object {

        private val TAG = "RefDataTableService"
    }
}

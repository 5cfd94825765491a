/*
 * Reads and writes RefDataColumn rows over an OrmLite RuntimeExceptionDao. Each row carries a
 * tableId and an isKey flag. Lists are written with createOrUpdate in a single batch call. The
 * finders filter rows by tableId, and the key lookup also requires isKey to be true.
 */
package com.cynovio.holmes.dao.ormlite.refdata

import com.cynovio.holmes.dao.DataNotFoundException
import com.cynovio.holmes.dao.refdata.RefDataColumnDao
import com.cynovio.holmes.model.repo.refdata.RefDataColumn
import com.j256.ormlite.dao.RuntimeExceptionDao
import com.j256.ormlite.stmt.QueryBuilder

import java.sql.SQLException

import org.apache.commons.lang3.NotImplementedException

class RefDataColumnOrmLiteDao(private val refDataColumnDao: RuntimeExceptionDao<RefDataColumn, String>) : RefDataColumnDao {
    @Throws(SQLException::class)
    override fun findAll(): List<RefDataColumn> = refDataColumnDao.queryForAll()

    @Throws(SQLException::class)
    override fun createOrUpdate(refDataColumns: List<RefDataColumn>) {
        try {
            // callBatchTasks runs the whole loop as one batch instead of as separate calls to the
            // DAO.
            refDataColumnDao.callBatchTasks {
                for (refDataColumn: RefDataColumn in refDataColumns) {
                    // Each column is inserted or updated by its id, so columns already stored are
                    // overwritten rather than duplicated.
                    refDataColumnDao.createOrUpdate(refDataColumn)
                }
                // The batch callable has to return a value, and nothing is needed from it.
                null
            }
        } catch (e: Exception) {
            // Any failure inside the batch is rethrown as SQLException, the only type this method
            // declares.
            throw SQLException(e)
        }
    }

    @Throws(SQLException::class)
    override fun findKeyByTableId(tableId: String): RefDataColumn {
        val refDataTableQueryBuilder: QueryBuilder<RefDataColumn, String> = refDataColumnDao.queryBuilder()
        refDataTableQueryBuilder.where().eq("tableId", tableId).and().eq("isKey", true)
        // If no key column matches, the call throws an exception naming the table. If several
        // columns are flagged as keys, only the first is returned.
        return refDataTableQueryBuilder.queryForFirst()
            ?: throw SQLException("No key column found for table $tableId")
    }

    @Throws(SQLException::class)
    override fun findColumnsByTableId(tableId: String): List<RefDataColumn> {
        val refDataTableQueryBuilder: QueryBuilder<RefDataColumn, String> = refDataColumnDao.queryBuilder()
        refDataTableQueryBuilder.where().eq("tableId", tableId)
        // Gives an empty list when the table has no columns.
        return refDataTableQueryBuilder.query()
    }

    @Throws(SQLException::class)
    override fun find(id: String): RefDataColumn? {
        // Gives null when no row has this id.
        return refDataColumnDao.queryForId(id)
    }

    @Throws(SQLException::class)
    override fun delete(refDataColumn: RefDataColumn): Int {
        // Returns the number of rows deleted, which is 0 when the row was not found.
        return refDataColumnDao.delete(refDataColumn)
    }

    @Throws(SQLException::class, DataNotFoundException::class)
    override fun get(str: String): RefDataColumn {
        throw NotImplementedException("Method not yet implemented")
    }

    @Throws(SQLException::class)
    override fun save(src: RefDataColumn) {
        throw NotImplementedException("Method not yet implemented")
    }

    @Throws(SQLException::class)
    override fun save(src: List<RefDataColumn>) {
        throw NotImplementedException("Method not yet implemented")
    }

    @Throws(SQLException::class)
    override fun create(src: RefDataColumn) {
        throw NotImplementedException("Method not yet implemented")
    }
}

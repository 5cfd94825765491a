/*
 * Serves reference-data tables through an OrmLite RuntimeExceptionDao. Lookups and deletes go
 * straight to the wrapped DAO. createOrUpdate writes each table together with its columns inside
 * one batch call, using the column DAO supplied by the factory.
 */
package com.cynovio.holmes.dao.ormlite.refdata

import com.cynovio.holmes.dao.DataNotFoundException
import com.cynovio.holmes.dao.refdata.RefDataColumnDao
import com.cynovio.holmes.dao.refdata.RefDataTableDao
import com.cynovio.holmes.model.repo.refdata.RefDataColumn
import com.cynovio.holmes.model.repo.refdata.RefDataTable
import com.j256.ormlite.dao.RuntimeExceptionDao

import java.sql.SQLException
import java.util.concurrent.Callable

import org.apache.commons.lang3.NotImplementedException

/**
 * Ormlite Dao for RefDataTable table
 *
 */
class RefDataTableOrmLiteDao(private val refDataTableDao: RuntimeExceptionDao<RefDataTable, String>, private val refDataColumnDao: RefDataColumnDao) : RefDataTableDao {
    @Throws(SQLException::class)
    override fun find(id: String): RefDataTable? {
        // Returns null when no row has this id.
        return refDataTableDao.queryForId(id)
    }

    @Throws(SQLException::class)
    override fun delete(src: RefDataTable): Int {
        // Returns the number of rows deleted.
        return refDataTableDao.delete(src)
    }

    @Throws(SQLException::class)
    override fun findAll(): List<RefDataTable> {
        return refDataTableDao.queryForAll()
    }

    @Throws(SQLException::class)
    override fun createOrUpdate(refDataTables: List<RefDataTable>) {
        // callBatchTasks runs the whole loop as one batch. An exception from the table write or
        // from the column DAO leaves the batch and is rethrown as an SQLException. An empty list
        // writes nothing.
        try {
            refDataTableDao.callBatchTasks(Callable<Void?> {
                for (refDataTable in refDataTables) {
                    // Each table row is written before its own columns are written through the
                    // column DAO.
                    refDataTableDao.createOrUpdate(refDataTable)
                    refDataColumnDao.createOrUpdate(refDataTable.columns as List<RefDataColumn>)
                }
                null
            })
        } catch (e: Exception) {
            throw SQLException(e)
        }
    }

    @Throws(SQLException::class, DataNotFoundException::class)
    override operator fun get(id: String): RefDataTable {
        throw NotImplementedException("Method not yet implemented")
    }

    @Throws(SQLException::class)
    override fun create(src: RefDataTable) {
        throw NotImplementedException("Method not yet implemented")
    }

    @Throws(SQLException::class)
    override fun save(src: RefDataTable) {
        throw NotImplementedException("Method not yet implemented")
    }

    @Throws(SQLException::class)
    override fun save(src: List<RefDataTable>) {
        throw NotImplementedException("Method not yet implemented")
    }
}

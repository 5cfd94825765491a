/*
 * Builds OrmLite-backed reference-data DAOs on top of one database helper, and keeps one shared
 * factory in INSTANCE. getInstance reuses that factory unless the requested prefix differs or its
 * helper is no longer open; in that case it closes the old helper if it is open and builds a new
 * factory, which gets a new helper. Each DAO property asks the helper for a RuntimeExceptionDao
 * and wraps it in a new wrapper object on every read. The table DAO receives a column DAO from the
 * same factory, so tables and their columns are written through the same helper.
 */
package com.cynovio.holmes.dao.ormlite.refdata

import android.content.Context

import com.cynovio.holmes.dao.refdata.DataLogDao
import com.cynovio.holmes.dao.refdata.RefDataColumnDao
import com.cynovio.holmes.dao.refdata.RefDataDaoFactory
import com.cynovio.holmes.dao.refdata.RefDataTableDao
import com.cynovio.holmes.dao.refdata.RefDataValueDao
import com.cynovio.holmes.model.repo.refdata.DataLog
import com.cynovio.holmes.model.repo.refdata.RefDataColumn
import com.cynovio.holmes.model.repo.refdata.RefDataTable
import com.cynovio.holmes.model.repo.refdata.RefDataValue
import com.j256.ormlite.dao.RuntimeExceptionDao

/**
 * The constructor is private, so factories are only created through getInstance.
 */
class RefDataOrmLiteDaoFactory private constructor(context: Context, private val dbPrefix: String) : RefDataDaoFactory {
    private val refDataDBHelper: RefDataDBHelper

    init {
        // Each factory owns its own helper, so replacing INSTANCE also replaces the database
        // helper.
        refDataDBHelper = RefDataDBHelper.getNewInstance(context, dbPrefix)
    }

    override val refDataValueDao: RefDataValueDao
        get() {
            val refDataValuesDao = refDataDBHelper.getRuntimeExceptionDao<RuntimeExceptionDao<RefDataValue, String>, RefDataValue>(RefDataValue::class.java)
            return RefDataValueOrmLiteDao(refDataValuesDao)
        }

    override val refDataColumnDao: RefDataColumnDao
        get() {
            val refDataColumnDao = refDataDBHelper.getRuntimeExceptionDao<RuntimeExceptionDao<RefDataColumn, String>, RefDataColumn>(RefDataColumn::class.java)
            return RefDataColumnOrmLiteDao(refDataColumnDao)
        }

    override val refDataTableDao: RefDataTableDao
        get() {
            val refDataTableDao = refDataDBHelper.getRuntimeExceptionDao<RuntimeExceptionDao<RefDataTable, String>, RefDataTable>(RefDataTable::class.java)
            // The column DAO passed here is read from the refDataColumnDao property, so a fresh
            // column wrapper is built each time.
            return RefDataTableOrmLiteDao(refDataTableDao, refDataColumnDao)
        }

    override val dataLogDao: DataLogDao
        get() {
            // DataLog rows are keyed by Int, while the other three entities use String ids.
            val dataLogDao = refDataDBHelper.getRuntimeExceptionDao<RuntimeExceptionDao<DataLog, Int>, DataLog>(DataLog::class.java)
            return DataLogOrmLiteDao(dataLogDao)
        }

    companion object {
        /**
         * getInstance checks whatever this public field holds, including a value assigned from
         * outside.
         */
        var INSTANCE: RefDataOrmLiteDaoFactory? = null

        fun getInstance(context: Context, dbPrefix: String): RefDataOrmLiteDaoFactory {
            val refDataOrmLiteDaoFactory = INSTANCE
            if (refDataOrmLiteDaoFactory != null) {
                // For example, if the stored factory uses prefix "a" and the caller asks for "b",
                // the old helper is closed and a new factory replaces it. With the same prefix and
                // an open helper, the stored factory is returned and the passed context is
                // ignored.
                if (dbPrefix != refDataOrmLiteDaoFactory.dbPrefix || !refDataOrmLiteDaoFactory.refDataDBHelper.isOpen) {
                    if (refDataOrmLiteDaoFactory.refDataDBHelper.isOpen) {
                        refDataOrmLiteDaoFactory.refDataDBHelper.close()
                    }
                    INSTANCE = RefDataOrmLiteDaoFactory(context, dbPrefix)
                }
            } else {
                INSTANCE = RefDataOrmLiteDaoFactory(context, dbPrefix)
            }
            return INSTANCE!!
        }
    }
}

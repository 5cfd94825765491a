package com.cynovio.holmes.dao.refdata

/**
 * A RefDataDaoFactory will provide method to get
 *  - a RefDataTableDao;
 *  - a RefDataColumnDao;
 *  - a RefDataValueDao;
 *  - a DataLogDao.
 */
interface RefDataDaoFactory {
    /**
     * Get reference domain dao
     */
    val refDataTableDao: RefDataTableDao

    /**
     * Get reference domain column Dao
     */
    val refDataColumnDao: RefDataColumnDao

    /**
     * Get reference domain value Dao
     */
    val refDataValueDao: RefDataValueDao


    /**
     * Get reference data log Dao
     */
    val dataLogDao: DataLogDao
}

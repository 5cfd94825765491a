/*
 * Reads and writes one DataLog row per entity type, which records the last version stored for that
 * type.
 */
package com.cynovio.holmes.dao.ormlite.refdata

import com.cynovio.holmes.dao.refdata.DataLogDao
import com.cynovio.holmes.model.repo.refdata.DataLog
import com.j256.ormlite.dao.RuntimeExceptionDao

import java.sql.SQLException

class DataLogOrmLiteDao(private val dataLogDao: RuntimeExceptionDao<DataLog, Int>) : DataLogDao {

    @Throws(SQLException::class)
    override fun findByDataType(entityType: Int?): DataLog =
            dataLogDao.queryBuilder().where().eq("entityType", entityType).queryForFirst()

    @Throws(SQLException::class)
    override fun updateLastVersion(entityType: Int?, lastVersion: Long?) {
        // When no row exists for this type, a new one is built carrying just the entityType.
        val dataLog: DataLog = dataLogDao.queryBuilder().where().eq("entityType", entityType).queryForFirst()
                ?: DataLog().apply {
                    this.entityType = entityType
                }
        // The Long is narrowed to Int, so 5_000_000_000 is stored as 705032704. A null lastVersion
        // throws here.
        dataLog.lastVersion = lastVersion!!.toInt()
        // createOrUpdate inserts or updates the row, matching on its id.
        dataLogDao.createOrUpdate(dataLog)
    }
}

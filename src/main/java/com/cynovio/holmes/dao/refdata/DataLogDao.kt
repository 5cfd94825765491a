package com.cynovio.holmes.dao.refdata

import com.cynovio.holmes.model.repo.refdata.DataLog
import java.sql.SQLException

/**
 * A DataLogDao will provide method to find and update data logs
 */
interface DataLogDao {
    /**
     * Find an existing DataLog
     */
    @Throws(SQLException::class)
    fun findByDataType(entityType: Int?): DataLog

    /**
     * Update an existing DataLog
     */
    @Throws(SQLException::class)
    fun updateLastVersion(entityType: Int?, lastVersion: Long?)
}

/*
 * Looks up a DataLog by entity type through DataLogDao and passes the result, or an SQLException,
 * to the callback; a null type goes to the DAO unchanged.
 */
package com.cynovio.holmes.data.source.local

import com.cynovio.holmes.commons.data.source.LoadDataCallback
import com.cynovio.holmes.dao.refdata.DataLogDao
import com.cynovio.holmes.data.source.DataLogDataSource
import com.cynovio.holmes.model.repo.refdata.DataLog
import java.sql.SQLException

class DataLogLocalDataSource(private val dataLogDao: DataLogDao) : DataLogDataSource {


    override fun findByDataType(entityType: Int?, callback: LoadDataCallback<DataLog>) {
        try {
            callback.onSuccess(dataLogDao.findByDataType(entityType))
        } catch (e: SQLException) {
            callback.onFailure(e)
        }
    }

}

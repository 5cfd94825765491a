package com.cynovio.holmes.data.source

import com.cynovio.holmes.commons.data.source.LoadDataCallback
import com.cynovio.holmes.model.repo.refdata.DataLog

interface DataLogDataSource {
    /***
     * Find log for a given type

     * @param entityType Type to find
     *
     * @param callback Callback
     */
    fun findByDataType(entityType: Int?, callback: LoadDataCallback<DataLog>)

    /**
     * Entity type codes for findByDataType: 1 for reference tables, 2 for reference values.
     */
    companion object {
        val REF_DATA_TABLE_ENTITY_TYPE = 1
        val REF_DATA_VALUE_ENTITY_TYPE = 2
    }
}

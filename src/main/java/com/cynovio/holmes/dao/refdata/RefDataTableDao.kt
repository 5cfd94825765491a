package com.cynovio.holmes.dao.refdata

import com.cynovio.holmes.dao.DaoTemplate
import com.cynovio.holmes.model.repo.refdata.RefDataTable
import java.sql.SQLException

/**
 * A RefDataTableDao will provide method to retrieve reference data table
 */
interface RefDataTableDao : DaoTemplate<RefDataTable, String> {

    /**
     * Create or update reference data table
     *
     * @param refDataTables RefDataTable to create or update
     */
    @Throws(SQLException::class)
    fun createOrUpdate(refDataTables: List<RefDataTable>)

}

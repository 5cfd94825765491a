package com.cynovio.holmes.dao.refdata

import com.cynovio.holmes.dao.DaoTemplate
import com.cynovio.holmes.model.repo.refdata.RefDataColumn
import java.sql.SQLException

/**
 * A RefDataColumnDao will provide method to retrieve reference data column
 */
interface RefDataColumnDao : DaoTemplate<RefDataColumn, String> {

    /**
     * Create or update reference data columns
     *
     * @param refDataColumns ReferenceDataColumn to create or update
     */
    @Throws(SQLException::class)
    fun createOrUpdate(refDataColumns: List<RefDataColumn>)

    /**
     * Find columns by table id
     *
     * @param tableId Table id of the column
     *
     * @return List of columns
     */
    @Throws(SQLException::class)
    fun findColumnsByTableId(tableId: String): List<RefDataColumn>

    /**
     * Find key column by mean of table id
     *
     * @param tableId Table id of the column
     *
     * @return key column
     */
    @Throws(SQLException::class)
    fun findKeyByTableId(tableId: String): RefDataColumn
}

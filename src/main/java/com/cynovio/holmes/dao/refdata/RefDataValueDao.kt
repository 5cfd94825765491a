package com.cynovio.holmes.dao.refdata

import com.cynovio.holmes.dao.DaoTemplate
import com.cynovio.holmes.model.repo.refdata.RefDataValue
import java.sql.SQLException

/**
 * A RefDataValueDao will provide method to retrieve reference data value
 */
interface RefDataValueDao : DaoTemplate<RefDataValue, String> {
    /**
     * Find a Value by mean of id
     *
     * @param id Id of the value
     *
     * @return Reference data value
     */
    @Throws(SQLException::class)
    fun findById(id: String): List<RefDataValue>

    /**
     * Find a Value by mean of columnId and rowId
     *
     * @param columnId Column id of the value
     * @param rowId Row id of the value
     * @param limit Limit of the element to return
     *
     * @return List of values
     */
    @Throws(SQLException::class)
    fun findByColumnIdAndRowId(columnId: String, rowId: String?, limit: Long): List<RefDataValue>

    /**
     * Find values by mean of id, columns, rows and value
     */
    @Throws(SQLException::class)
    fun find(id: String?, columnIds: List<String>?, rowIds: List<String>?, value: String?, limit: Long): List<RefDataValue>

    /**
     * Find value by mean of parentValueId
     *
     * @param parentValueId Parent value id of the value
     *
     * @return Reference data value
     */
    @Throws(SQLException::class)
    fun findByParentValueId(parentValueId: String): List<RefDataValue>

    /**
     * Find value by mean of columnId and value
     *
     * @param columnId Column id of the value
     * @param value Prefix of the value (starting with)
     *
     * @return List of the values
     */
    @Throws(SQLException::class)
    fun findByColumnIdValue(columnId: String, value: String?): List<RefDataValue>

    /**
     * Find values by mean of parent row id
     *
     * @param rowId Parent row id of the value
     *
     * @return List of values
     */
    @Throws(SQLException::class)
    fun findByParentRowId(rowId: String): List<RefDataValue>

    /**
     * Check if the value is linked to a table
     *
     * @param selectedColumnId Selected column id
     * @param key Key of the value
     *
     * @return true if the value is linked to a child table
     */
    @Throws(SQLException::class)
    fun withChildTable(selectedColumnId: String?, key: String): Boolean

    /**
     * Create or update
     *
     * @param refDataValues Reference values
     *
     */
    @Throws(SQLException::class)
    fun createOrUpdate(refDataValues: List<RefDataValue>)

    /**
     * Find a value by mean of search string
     *
     * @param columnIds List of the columns
     * @param rowIds List of the row ids
     * @param value Text to search on the value (partial matching)
     * @param limit Limit of the element to return
     *
     * @return Reference value
     */
    @Throws(SQLException::class)
    fun findByColumnIdsRowIdsValue(columnIds: List<String>?, rowIds: List<String>?, value: String?, limit: Long): List<RefDataValue>

    /**
     * Get the number of value by column Id
     * @param columnId Column id of the value
     *
     * @return Number of value
     */

    @Throws(SQLException::class)
    fun getRefDataValueCountByColumnId(columnId: String): Long
}

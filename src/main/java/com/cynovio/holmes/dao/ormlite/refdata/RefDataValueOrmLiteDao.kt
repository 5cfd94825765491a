/*
 * Reads and writes reference-data values through an OrmLite RuntimeExceptionDao. Most lookups
 * funnel into the five-argument find, which builds one query from an optional id, column ids, row
 * ids and a substring filter, orders results by value and drops rows whose value is null or empty.
 * withChildTable looks for values in a given column that share the selected value's rowId.
 * createOrUpdate writes a list of values in one batch.
 */
package com.cynovio.holmes.dao.ormlite.refdata

import com.cynovio.holmes.dao.DataNotFoundException
import com.cynovio.holmes.dao.refdata.RefDataValueDao
import com.cynovio.holmes.model.repo.refdata.RefDataValue
import com.j256.ormlite.dao.RuntimeExceptionDao
import com.j256.ormlite.stmt.SelectArg

import java.sql.SQLException
import java.util.Collections
import java.util.concurrent.Callable

import org.apache.commons.lang3.NotImplementedException

/**
 * Ormlite implementation of a Dao for RefData tables
 *
 */
class RefDataValueOrmLiteDao(private val refDataValueDao: RuntimeExceptionDao<RefDataValue, String>) : RefDataValueDao {
    @Throws(SQLException::class)
    override fun findByColumnIdAndRowId(columnId: String, rowId: String?, limit: Long): List<RefDataValue> {
        // A null rowId leaves listRowId null, so find applies no row restriction.
        var listRowId: MutableList<String>? = null
        if (rowId != null) {
            listRowId = ArrayList()
            listRowId.add(rowId)
        }
        // The limit is passed through unchanged; find treats any limit of zero or less as no
        // limit.
        return find(null, ArrayList(Collections.singletonList(columnId)), listRowId, null, limit)
    }

    @Throws(SQLException::class)
    override fun findByColumnIdsRowIdsValue(columnIds: List<String>?, rowIds: List<String>?, value: String?, limit: Long): List<RefDataValue> {
        return find(null, columnIds, rowIds, value, limit)
    }

    @Throws(SQLException::class)
    override fun findByColumnIdValue(columnId: String, value: String?): List<RefDataValue> {
        // A limit of -1 means no LIMIT clause is added.
        return find(null, ArrayList(Collections.singletonList(columnId)), null, value, (-1).toLong())
    }

    @Throws(SQLException::class)
    override fun findById(id: String): List<RefDataValue> {
        // Because this goes through the filtering find, a row whose value is null or "" is not
        // returned even if its id matches, unlike find(id).
        return find(id, null, null, null, (-1).toLong())
    }

    @Throws(SQLException::class)
    override fun find(id: String): RefDataValue? {
        // This looks up the id directly, with no filter on the value column.
        return refDataValueDao.queryForId(id)
    }

    @Throws(SQLException::class)
    override fun delete(src: RefDataValue): Int {
        return refDataValueDao.delete(src)
    }

    @Throws(SQLException::class)
    override fun findAll(): List<RefDataValue> {
        return refDataValueDao.queryForAll()
    }

    @Throws(SQLException::class)
    override fun createOrUpdate(refDataValues: List<RefDataValue>) {
        try {
            refDataValueDao.callBatchTasks(Callable<Void?> {
                for (refDataValue: RefDataValue in refDataValues) {
                    refDataValueDao.createOrUpdate(refDataValue)
                }
                null
            })
        } catch (e: Exception) {
            throw SQLException(e)
        }
    }

    @Throws(SQLException::class)
    override fun getRefDataValueCountByColumnId(columnId: String): Long {
        // Counts values in the column whose value is neither null nor the empty string.
        val stmt = refDataValueDao.queryBuilder()
        stmt.where()
                .eq("columnId", columnId)
                .and().isNotNull("value")
                .and().not().eq("value", "")
        return stmt.countOf()
    }

    @Throws(SQLException::class)
    override fun find(id: String?, columnIds: List<String>?, rowIds: List<String>?, value: String?, limit: Long): List<RefDataValue> {
        val qb = refDataValueDao.queryBuilder()
        // A limit of zero or less adds no LIMIT clause.
        if (limit > 0) qb.limit(limit)
        // Results are always sorted ascending by value.
        qb.orderBy("value", true)
        // If an id is given, columnIds are ignored and only rowIds are added to the condition.
        var where = qb.where()
        //If Id is present use it, it's a key query
        if (id != null) {
            where.eq("id", id)
        } else if (columnIds != null && !columnIds.isEmpty()) {
            where.`in`("columnId", columnIds)
        }
        // When an id or column ids were given, rowIds are ANDed in as an extra restriction.
        if ((id != null || (columnIds != null && !columnIds.isEmpty())) && rowIds != null && !rowIds.isEmpty()) {
            where.and()
            where = where.`in`("rowId", rowIds)
        } else if (rowIds != null && !rowIds.isEmpty()) {
            where = where.`in`("rowId", rowIds)
        }
        // hasClause tells whether the WHERE already holds a condition, so the next condition must
        // be joined with and(). For example, with a null id, empty columnIds and rowIds ["r1"],
        // only rowId IN is present and hasClause is true.
        val hasClause = id != null || !columnIds.isNullOrEmpty() || !rowIds.isNullOrEmpty()
        var sa: SelectArg? = null
        // A null or blank value adds no LIKE filter.
        if (value != null && value.isNotBlank()) {
            // The SelectArg is a bound placeholder, so the search text goes into the query as an
            // argument rather than as SQL text.
            sa = SelectArg()
            where = if (hasClause) where.and().like("value", sa) else where.like("value", sa)
        }
        //Filter out null/blank rows
        (if (hasClause || sa != null) where.and() else where).isNotNull("value") // IS NOT EQUAL TO NULL
        where.and().not().eq("value", "") // IS NOT EQUAL TO BLANK
        // The query is prepared before the argument is set, and the argument stays bound to the
        // prepared query.
        val pq = where.prepare()
        // The % wrapping makes a substring match, so a value of "ab" becomes LIKE '%ab%'.
        sa?.setValue("%$value%")
        return refDataValueDao.query(pq)
    }

    @Throws(SQLException::class)
    override fun withChildTable(selectedValueId: String?, columnId: String): Boolean {
        // A null or empty id, or an id with no matching row, makes the method return false.
        var selectedValue: RefDataValue? = null
        if (!selectedValueId.isNullOrEmpty()) {
            selectedValue = find(selectedValueId)
        }
        // Does the selected value have children?
        return if (selectedValue != null) {
            // Passing 0L means no limit. The result is true when the column has at least one
            // non-empty value in the selected value's row.
            var childValues = findByColumnIdAndRowId(columnId, selectedValue.rowId, 0L)
            childValues.isNotEmpty()
        } else {
            false
        }
    }

    @Throws(SQLException::class)
    override fun findByParentValueId(parentValueId: String): List<RefDataValue> {
        // Unlike find, this query neither orders by value nor filters out null or empty values.
        val qb = refDataValueDao.queryBuilder()
        val where = qb.where()
        where.eq("parentValueId", parentValueId)
        return qb.query()
    }

    @Throws(SQLException::class)
    override fun findByParentRowId(rowId: String): List<RefDataValue> {
        // Matches the parentRowId column exactly, with no ordering or value filter.
        val qb = refDataValueDao.queryBuilder()
        val where = qb.where()
        where.eq("parentRowId", rowId)
        return qb.query()
    }

    @Throws(SQLException::class, DataNotFoundException::class)
    override operator fun get(id: String): RefDataValue {
        throw NotImplementedException("Method not yet implemented")
    }

    @Throws(SQLException::class)
    override fun create(src: RefDataValue) {
        throw NotImplementedException("Method not yet implemented")
    }

    @Throws(SQLException::class)
    override fun save(src: RefDataValue) {
        throw NotImplementedException("Method not yet implemented")
    }

    @Throws(SQLException::class)
    override fun save(src: List<RefDataValue>) {
        throw NotImplementedException("Method not yet implemented")
    }
}

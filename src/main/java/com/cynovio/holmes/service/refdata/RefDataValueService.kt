/*
 * Stores reference data values and answers lookups on them through the value DAO, and records sync
 * progress through the data log DAO. A sync batch goes through createOrUpdate, which unwraps each
 * log's data, copies parent link ids onto it, saves the batch and then writes a version back to
 * the data log; maxVersion reads that version back. Hint searches run in two passes. The first
 * pass matches the search text in the hint columns. The second pass uses the row ids of those
 * matches to fetch values from the reference column. Most DAO-facing methods catch SQLException,
 * log it, and return an empty list, 0, false or null instead of throwing.
 */
package com.cynovio.holmes.service.refdata

import android.text.TextUtils

import com.cynovio.holmes.commons.logs.Logger
import com.cynovio.holmes.commons.util.collection.CollectionUtil
import com.cynovio.holmes.commons.util.collection.Transformer
import com.cynovio.holmes.dao.refdata.DataLogDao
import com.cynovio.holmes.dao.refdata.RefDataValueDao
import com.cynovio.holmes.data.source.DataLogDataSource
import com.cynovio.holmes.model.RefDataQuery
import com.cynovio.holmes.model.repo.refdata.RefDataValue
import com.cynovio.holmes.service.HolmesService
import com.cynovio.holmes.service.refdata.model.RefDataValueSyncLogs

import java.sql.SQLException

class RefDataValueService : HolmesService(), RefDataServiceContract<RefDataValueSyncLogs> {

    companion object {
        private const val TAG = "RefDataValueService"
    }

    /**
     * Both DAOs are taken from referenceDaoFactory when the service is built, so the !! makes
     * construction throw if the factory is null.
     */
    private val refDataValueDao : RefDataValueDao = referenceDaoFactory!!.refDataValueDao

    private val refDataLogDao :DataLogDao = referenceDaoFactory!!.dataLogDao

    override fun createOrUpdate(refDataValueSyncLogs: List<RefDataValueSyncLogs>) {
        // An empty batch is only logged, and the stored version is left unchanged.
        if (!refDataValueSyncLogs.isEmpty()) {
            try {
                val refDataValues = CollectionUtil.transform(refDataValueSyncLogs, object : Transformer<RefDataValue, RefDataValueSyncLogs> {
                    override fun transform(objectToTransform: RefDataValueSyncLogs): RefDataValue {
                        // Copies each parent link id onto the value's own parentRowId and
                        // parentValueId. Each copy happens only when the link exists and that id
                        // is non-empty; otherwise whatever the value already held is kept.
                        if (objectToTransform.data!!.parentLink != null
                                && !TextUtils.isEmpty(objectToTransform.data!!.parentLink!!.rowId)) {
                            objectToTransform.data!!.parentRowId = objectToTransform.data!!.parentLink!!.rowId
                        }

                        if (objectToTransform.data!!.parentLink != null
                                && !TextUtils.isEmpty(objectToTransform.data!!.parentLink!!.valueId)) {
                            objectToTransform.data!!.parentValueId = objectToTransform.data!!.parentLink!!.valueId
                        }
                        // A log with null data throws NullPointerException here. The catch below
                        // handles only SQLException, so that error escapes the method.
                        return objectToTransform.data!!
                    }
                })
                // The values are saved before the version is written. If the save throws
                // SQLException, the version update is skipped and the data log does not move past
                // unsaved data.
                refDataValueDao.createOrUpdate(refDataValues)
                // The comparator is reversed (log2 against log1), so it orders versions from
                // highest to lowest. The dataLog!! throws if findOne returns null.
                val dataLog= CollectionUtil.findOne(refDataValueSyncLogs, Comparator<RefDataValueSyncLogs> { log1, log2 -> log2.version.compareTo(log1.version) })
                refDataLogDao.updateLastVersion(DataLogDataSource.REF_DATA_VALUE_ENTITY_TYPE,dataLog!!.version)
            } catch (e: SQLException) {
                Logger.e(TAG, "Replacing RefDataValues ", e)
            }
        } else {
            Logger.i(TAG, "Unable to Replace all : Empty Reference Data Value List")
        }
    }

    /**
     * Tries children linked by parent value id first. Only when none are found does it load the
     * parent by id and look children up by the parent's row id. An unknown parent id gives the
     * empty first result.
     */
    fun findByParentField(parentFieldId: String): List<RefDataValue> {
        try {
            var refDataValues = refDataValueDao.findByParentValueId(parentFieldId)
            if (refDataValues.isEmpty()) {
                val parentRefDataValue = refDataValueDao.find(parentFieldId)
                if (parentRefDataValue != null) {
                    // Throws if the stored parent has no row id.
                    refDataValues = refDataValueDao.findByParentRowId(parentRefDataValue.rowId!!)
                }
            }
            return refDataValues
        } catch (e: SQLException) {
            Logger.e(TAG, "Querying RefDataValue by Parent id ", e)
        }

        return emptyList()
    }

    fun getRefDataValueCountByColumnId(columnId: String): Long {
        try {
            return refDataValueDao.getRefDataValueCountByColumnId(columnId)
        } catch (e: SQLException) {
            Logger.e(TAG, "Getting the total number of reference data.", e)
        }

        // A failed count returns 0, which looks the same as a column with no values.
        return 0
    }

    /**
     * Returns false when either argument is null or the query fails, so callers cannot tell those
     * cases apart.
     */
    fun shouldPopulateList(selectedValueID: String?, key: String?): Boolean {
        var populateListWill = false
        if (selectedValueID != null && key != null) {
            try {
                populateListWill = refDataValueDao.withChildTable(selectedValueID, key)
            } catch (e: SQLException) {
                Logger.e(TAG, "Checking if Population Of Reference Value List should continue.", e)
            }
        }
        return populateListWill
    }

    fun delete(refDataValue: RefDataValue): Int {
        try {
            return refDataValueDao.delete(refDataValue)
        } catch (e: SQLException) {
            Logger.e(TAG, "Deleting RefDataValue ", e)
        }

        return 0
    }

    /**
     * Deletes one value at a time. findByColumnId already swallows its own SQLException, so this
     * catch covers only the delete calls. On failure, the count of deletions done so far is
     * returned and those deletions stay in place.
     */
    fun deleteByColumnId(columnId: String): Int {
        var counter = 0
        try {
            for (refDataValue in findByColumnId(columnId, 0)) {
                counter += refDataValueDao.delete(refDataValue)
            }
        } catch (e: SQLException) {
            Logger.e(TAG, "Deleting RefDataValue ", e)
        }

        return counter
    }

    /**
     * Null or empty rowIds fall back to the unrestricted hint search.
     */
    fun findByHint(refDataQuery: RefDataQuery, rowIds: List<String>?): List<RefDataValue> {
        if (rowIds == null || rowIds.isEmpty()) {
            return findByHint(refDataQuery)
        }

        return findByHintRowId(refDataQuery, rowIds)
    }

    /**
     * Restricts the first pass to the given rows. If that pass finds nothing, the method falls
     * through to an empty list.
     */
    private fun findByHintRowId(refDataQuery: RefDataQuery, rowIds: List<String>): List<RefDataValue> {
        try {
            // The LinkedHashSet removes duplicate values and keeps DAO order, so the limit check
            // below counts distinct values.
            val refDataValues = LinkedHashSet<RefDataValue>()
            refDataValues.addAll(refDataValueDao.findByColumnIdsRowIdsValue(refDataQuery.hintList, rowIds, refDataQuery.field.value, refDataQuery.limit.toLong()))

            val listRowIds = CollectionUtil.transform(refDataValues, object : Transformer<String, RefDataValue> {
                override fun transform(objectToTransform: RefDataValue): String = objectToTransform.rowId!!
            })

            if (!listRowIds.isEmpty()) {
                refDataValues.clear()
                // Second pass: with a null value, every value of the matched rows in the reference
                // column is fetched. A null referenceField sends a null column list.
                refDataValues.addAll(refDataValueDao.findByColumnIdsRowIdsValue(refDataQuery.referenceField?.let { listOf(it) }, listRowIds, null, refDataQuery.limit.toLong()))

                // The result is trimmed only for a positive limit; a limit of 0 or below returns
                // everything. With limit 5 and 8 results, subList(0, 5) keeps the first 5.
                return if (refDataValues.size > refDataQuery.limit && refDataQuery.limit > 0) {
                    refDataValues.toMutableList().subList(0, refDataQuery.limit.toInt())
                } else {
                    refDataValues.toMutableList()
                }
            }

        } catch (e: SQLException) {
            Logger.e(TAG, "Querying all RefDataColumn By Column ", e)
        }

        return emptyList()
    }

    /**
     * Same two passes as findByHintRowId, but the first pass is not limited to any rows.
     */
    private fun findByHint(refDataQuery: RefDataQuery): List<RefDataValue> {
        try {
            val refDataValues = LinkedHashSet<RefDataValue>()
            refDataValues.addAll(refDataValueDao.findByColumnIdsRowIdsValue(refDataQuery.hintList, null, refDataQuery.field.value, refDataQuery.limit.toLong()))
            if (refDataValues.isEmpty()) {
                return emptyList()
            }

            val listRowIds = CollectionUtil.transform(refDataValues, object : Transformer<String, RefDataValue> {
                override fun transform(objectToTransform: RefDataValue): String = objectToTransform.rowId!!
            })

            refDataValues.clear()
            refDataValues.addAll(refDataValueDao.findByColumnIdsRowIdsValue(refDataQuery.referenceField?.let { listOf(it) }, listRowIds, null, refDataQuery.limit.toLong()))

            // Same trimming rule: with limit 3 and 7 distinct results, the first 3 are kept; a
            // limit of 0 or below keeps all 7.
            return if (refDataValues.size > refDataQuery.limit && refDataQuery.limit > 0) {
                refDataValues.toMutableList().subList(0, refDataQuery.limit.toInt())
            } else {
                refDataValues.toMutableList()
            }

        } catch (e: SQLException) {
            Logger.e(TAG, "Querying all RefDataColumn By Column ", e)
        }

        return emptyList()
    }

    fun findByValue(refDataQuery: RefDataQuery, rowIds: List<String>?): List<RefDataValue> {
        // The given rows are used only when the query has a link or parent field; otherwise rowIds
        // are ignored and the whole column is searched.
        if (rowIds != null && !rowIds.isEmpty() && (refDataQuery.hasLinkField || refDataQuery.hasParentField())) {
            return findByValueRowId(refDataQuery, rowIds)
        }

        return findByValue(refDataQuery)
    }

    private fun findByValueRowId(refDataQuery: RefDataQuery, rowIds: List<String>): List<RefDataValue> {
        try {
            val value = refDataQuery.field.value
            var listRefDataValues: MutableList<RefDataValue> = ArrayList()
            val referenceFields = refDataQuery.referenceField?.let { listOf(it) }
            // TextUtils.isEmpty treats null and "" alike, so either one becomes a null value, and
            // the DAO is not asked to filter by text.
            val refDataValues = if (!TextUtils.isEmpty(value)) {
                refDataValueDao.findByColumnIdsRowIdsValue(referenceFields, rowIds, value, refDataQuery.limit.toLong())
            } else {
                refDataValueDao.findByColumnIdsRowIdsValue(referenceFields, rowIds, null, refDataQuery.limit.toLong())
            }

            if (refDataValues != null) {
                listRefDataValues.addAll(refDataValues)
            }

            return listRefDataValues
        } catch (e: SQLException) {
            Logger.e(TAG, "Fetching RefDataValue By Column , Search Text And Value", e)
        }

        return emptyList()
    }

    /**
     * Runs a single-column lookup by value with no limit applied.
     */
    fun findByValue(refDataQuery: RefDataQuery): List<RefDataValue> {
        try {
            return refDataValueDao.findByColumnIdValue(refDataQuery.referenceField, refDataQuery.field.value)
        } catch (e: SQLException) {
            Logger.e(TAG, "Querying all RefDataColumn By Column And Search Text.", e)
        }

        return emptyList()
    }

    fun findById(id: String?): RefDataValue? {
        try {
            // A null id skips the query. Only the first matching value is returned.
            val refDataValues = if (id != null) refDataValueDao.findById(id) else null
            return CollectionUtil.getFirst(refDataValues)
        } catch (e: SQLException) {
            Logger.e(TAG, "Querying all RefDataValue By RefDataValue Id ", e)
        }

        return null
    }

    fun findByColumnIdsRowIds(columnIds: List<String>, rowIds: List<String>): List<RefDataValue> {
        var listRefDataValues: MutableList<RefDataValue> = ArrayList()
        try {
            // Passes limit 0 and no value, so the lookup is restricted only by the given columns
            // and rows.
            val all = refDataValueDao.findByColumnIdsRowIdsValue(columnIds, rowIds, null, 0)
            if (!all.isEmpty())
                listRefDataValues.addAll(all)

            return listRefDataValues
        } catch (e: SQLException) {
            Logger.e(TAG, "Fetching RefDataValue Columns and rowids ", e)
        }

        return emptyList()
    }

    fun findByColumnId(columnId: String, limit: Long): List<RefDataValue> {
        var listRefDataValues: MutableList<RefDataValue> = ArrayList()
        try {
            // The caller's limit is passed straight to the DAO; deleteByColumnId passes 0.
            val all = refDataValueDao.findByColumnIdAndRowId(columnId, null, limit)
            if (all != null && !all.isEmpty()) {
                listRefDataValues.addAll(all)
            }

            return listRefDataValues
        } catch (e: SQLException) {
            Logger.e(TAG, "Fetching RefDataValue by Column ", e)
        }

        return emptyList()
    }

    fun findByColumnIdRowId(columnId: String, rowId: String): RefDataValue? {
        try {
            val all = refDataValueDao.findByColumnIdAndRowId(columnId, rowId, 0)
            // Returns the first match, or null when there is no match or the query fails.
            if (!all.isEmpty())
                return CollectionUtil.getFirst(all)
        } catch (e: SQLException) {
            Logger.e(TAG, "Fetching RefDataValue Column and rowid ", e)
        }

        return null
    }

    /**
     * Reports the last version written by createOrUpdate. A missing lastVersion or any exception,
     * not only SQLException, is reported as 0, and the exception is not logged.
     */
    override val maxVersion: Int get() {
        try {
            val dataLog= refDataLogDao.findByDataType(DataLogDataSource.REF_DATA_VALUE_ENTITY_TYPE)
            return  dataLog.lastVersion ?: 0
        }catch (e: Exception)
        {}
        return 0
    }
}

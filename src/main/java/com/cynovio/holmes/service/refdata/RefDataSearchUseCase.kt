/*
 * Searches reference data values for a query and reports them as ValueHint entries through the use
 * case callback. executeUseCase first returns an empty result when a child field has no parent
 * value or a linked list should not be filled. Otherwise it resolves row ids from the link or
 * parent, runs one of three lookups (by those rows, by typed value plus hints, or by whole
 * column), then sets the count, trims to the limit, sorts by column type and attaches hint values
 * per row. Both the early and the normal path send a RefDataQueryResult that carries the query.
 */
package com.cynovio.holmes.service.refdata

import com.cynovio.holmes.commons.logs.DurationCalculator
import com.cynovio.holmes.commons.logs.Logger
import com.cynovio.holmes.commons.ui.model.ValueHint
import com.cynovio.holmes.commons.usecase.UseCase
import com.cynovio.holmes.commons.usecase.UseCaseRequest
import com.cynovio.holmes.commons.usecase.UseCaseResponse
import com.cynovio.holmes.commons.util.collection.CollectionUtil
import com.cynovio.holmes.commons.util.collection.Transformer
import com.cynovio.holmes.model.RefDataColumnType
import com.cynovio.holmes.model.RefDataQuery
import com.cynovio.holmes.model.RefDataQueryResult
import com.cynovio.holmes.model.repo.refdata.RefDataValue
import com.cynovio.holmes.presentation.RefDataDateComparator
import com.cynovio.holmes.presentation.RefDataNumericComparator
import com.cynovio.holmes.presentation.RefDataTextComparator
import java.util.Collections

class RefDataSearchUseCase(private val refDataValueService: RefDataValueService,
                           private val refDataColumnService: RefDataColumnService)
    : UseCase<UseCaseRequest<RefDataQuery>, UseCaseResponse<RefDataQueryResult>>() {

    companion object {
        val TAG: String = RefDataSearchUseCase::class.java.simpleName
    }

    override fun executeUseCase(requestValues: UseCaseRequest<RefDataQuery>) {
        val refDataQuery = requestValues.requestValue

        Logger.d(TAG, "Refdata search initiated, details: $refDataQuery")

        // The result is built before the early exit so that even the empty response carries the
        // query.
        val queryResult = RefDataQueryResult()
        queryResult.refDataQuery = refDataQuery

        // If the field is a child without a parent reference value, or the linked list shouldn't be populated, return an empty result set
        if ((refDataQuery.hasParentField() && refDataQuery.parentValueId.isNullOrEmpty()
                ||
                (!refDataQuery.hasParentField() && refDataQuery.hasLinkField && !refDataValueService.shouldPopulateList(refDataQuery.parentValueId, refDataQuery.keyId))
            )) {

            Logger.i(TAG, "No results found. Query details: $refDataQuery")

            super.useCaseCallback?.onSuccess(UseCaseResponse(queryResult))
            return
        }

        val durationCalculator = DurationCalculator().start()

        // If there's a parent provided, get parent reference value row id's
        var rowIds: List<String>? = null
        // A link field wins over a parent field: it uses every row under the parent value, while a
        // parent field uses only the single row of the parent value. If findById finds nothing,
        // rowIds stays null and the search by rows below is skipped.
        if (refDataQuery.hasLinkField && !refDataQuery.parentValueId.isNullOrBlank()) {
            rowIds = findRowIdsByParentField(refDataQuery.parentValueId!!)
        } else if (refDataQuery.hasParentField() && !refDataQuery.parentValueId.isNullOrEmpty()) {
            val parentRefDataValue = refDataValueService.findById(refDataQuery.parentValueId)
            rowIds = parentRefDataValue?.let { arrayOf(it.rowId!!).asList() }
        }

        // A LinkedHashSet keeps the order in which values were found, and drops entries that
        // RefDataValue equality treats as duplicates when value and hint searches return the same
        // value.
        val refDataValues = LinkedHashSet<RefDataValue>()

        // The branches are tried in order. With no typed value but known rows, the reference
        // column is read for those rows. A typed value searches by value, limited to rowIds when
        // they exist. With neither, and no parent field, the column is listed up to the limit. A
        // parent field whose rows are unknown leaves the set empty.
        if (refDataQuery.field.value.isNullOrEmpty() && !rowIds.isNullOrEmpty() && (refDataQuery.hasLinkField || refDataQuery.hasParentField()) ) {
            refDataValues.addAll(refDataValueService.findByColumnIdsRowIds(listOf(refDataQuery.referenceField), rowIds))
            Logger.d("PerformanceLogger", "Search by parent duration ${durationCalculator.end().formattedTime}, query details: $refDataQuery")
        } else if (!refDataQuery.field.value.isNullOrBlank()) {
            refDataValues.addAll(refDataValueService.findByValue(refDataQuery, rowIds))
            Logger.d("PerformanceLogger", "Search by value duration ${durationCalculator.end().formattedTime}, query details: $refDataQuery")

            // If there's any valid hints, search them as well
            if (!refDataQuery.hintList.isEmpty()) {
                val duration = DurationCalculator().start()
                // Hint matches go into the same set after the value matches, so they come later in
                // the found order.
                refDataValues.addAll(refDataValueService.findByHint(refDataQuery, rowIds))
                Logger.d("PerformanceLogger", "Search by hint duration ${duration.end().formattedTime}, query details: $refDataQuery")
            }
        } else if (!refDataQuery.hasParentField()) {
            refDataValues.addAll(refDataValueService.findByColumnId(refDataQuery.referenceField, refDataQuery.limit.toLong()))
            Logger.d("PerformanceLogger", "Search by column id ${durationCalculator.end().formattedTime}, query details: $refDataQuery")
        }

        if (refDataValues.isNotEmpty()) {

            // When rows or text narrowed the search, the count is what was found before trimming.
            // A plain column listing was already capped by the limit, so the service's full column
            // count is used instead. For example, with limit 20 and 500 values in the column, 20
            // values are listed and the count is 500.
            if ((!rowIds.isNullOrEmpty() || !refDataQuery.field.value.isNullOrBlank())) {
                queryResult.count = refDataValues.size.toLong()
            } else {
                queryResult.count = refDataValueService.getRefDataValueCountByColumnId(refDataQuery.referenceField)
            }

            var filteredValues = refDataValues.toMutableList()

            // If the count is greater than the limit, shorten the list
            if(refDataValues.size > refDataQuery.limit && refDataQuery.limit > 0) {
                filteredValues = filteredValues.subList(0, refDataQuery.limit)
            }


            // If the field has no refData column id or no column is found, the type stays null and
            // the found order is kept.
            val refDataColumn = refDataQuery.field.refData?.columnId?.let { refDataColumnService.findById(it) }
            var columnTypeValue: Int? = null;
            if (refDataColumn != null) {
                columnTypeValue = refDataColumn.type
            }

            sortFields(filteredValues, columnTypeValue)

            // Append all possible hints for each ref data value.
            queryResult.valueHintList = enrichedValueWithHints(refDataQuery, filteredValues)
        }

        Logger.d("PerformanceLogger", "$TAG.executeUseCase: ${durationCalculator.end().formattedTime}, query details: $refDataQuery")

        super.useCaseCallback?.onSuccess(UseCaseResponse(queryResult))
    }

    /**
     * Collects the row id of every value under the given parent value. A value without a rowId
     * throws through !!.
     */
    private fun findRowIdsByParentField(parentField: String): List<String> {
        val allParentRefDataValues = refDataValueService.findByParentField(parentField)

        return CollectionUtil.transform(allParentRefDataValues, object : Transformer<String, RefDataValue> {
            override fun transform(objectToTransform: RefDataValue): String {
                return objectToTransform.rowId!!
            }
        })
    }

    /**
     * Sorts in place with the comparator whose column type constant equals the given type. A null
     * or unmatched type leaves the order as it is.
     */
    private fun sortFields(results: MutableList<RefDataValue>, intValueColumnType: Int?) {
        //Sort
        val textValue = RefDataColumnType.Text.intValue
        if (intValueColumnType != null && textValue == intValueColumnType) {
            Collections.sort(results, RefDataTextComparator())
        }
        val dateValue = RefDataColumnType.Date.intValue
        if (intValueColumnType != null && dateValue == intValueColumnType) {
            Collections.sort(results, RefDataDateComparator())
        }
        val numericValue = RefDataColumnType.Numeric.intValue
        if (intValueColumnType != null && numericValue == intValueColumnType) {
            Collections.sort(results, RefDataNumericComparator())
        }
    }

    /**
     * Fetches the hint column values for all result rows in one query, then pairs each hint with
     * the values in the same row. Values with a null value are left out of the list. The pairing
     * loop runs over every value for every hint.
     */
    private fun enrichedValueWithHints(refDataQuery: RefDataQuery, searchedRefDataValue: List<RefDataValue>): List<ValueHint> {
        val durationCalculator = DurationCalculator().start()

        if (searchedRefDataValue.isEmpty()) return emptyList()

        val searchedRowIdResult = CollectionUtil.transform(searchedRefDataValue, object : Transformer<String, RefDataValue> {
            override fun transform(objectToTransform: RefDataValue): String {
                return objectToTransform.rowId!!
            }
        })

        // Enrich the values with hints
        val hints = ArrayList<RefDataValue>()

        if (!refDataQuery.hintList.isEmpty()) {
            hints.addAll(refDataValueService.findByColumnIdsRowIds(refDataQuery.hintList, searchedRowIdResult))

            Logger.d("PerformanceLogger", "Hints enrich query ${durationCalculator.end().formattedTime}")
        }

        // Create the value hint list
        val valueHints = ArrayList<ValueHint>()

        Logger.d(TAG, "Adding ${searchedRefDataValue.size} value hint to list")

        // Add the value with a list of hints as child

        for (valueResult in searchedRefDataValue) {
            val value = valueResult.value
            if (value != null) {

                val valueHint = ValueHint(value, valueResult.id!!)
                valueHints.add(valueHint)

                for (hint in hints) {
                    val hintValue = hint.value
                    // A value in row r1 receives every hint column value stored in r1, in the
                    // order the hint query returned them.
                    if (hintValue != null && valueResult.rowId == hint.rowId) {
                        valueHint.addHint(hintValue)
                    }
                }
            }
        }

        Logger.d("PerformanceLogger", "$TAG.enrichedValueWithHints() duration ${durationCalculator.end().formattedTime}, query details: $refDataQuery")

        return valueHints
    }
}

/*
 * Answers offline reference-data lookups for form fields. createRefDataQuery loads the template
 * fields of the form fields in batches and turns each match into a RefDataQuery with its parent,
 * link key and hint columns resolved. search runs one such query against the value store: it
 * narrows rows through the parent field, collects values by typed text, by reference column, or by
 * column with a limit, adds hint matches, then counts and trims them. The surviving values become
 * ValueHint entries carrying related values from the same row. Column lookups serve query
 * building, while value lookups serve search.
 */
package com.cynovio.holmes.service.refdata

import android.text.TextUtils

import com.cynovio.holmes.commons.ui.model.ValueHint
import com.cynovio.holmes.commons.util.collection.CollectionUtil
import com.cynovio.holmes.commons.util.collection.Transformer
import com.cynovio.holmes.data.source.TemplateFieldDataSource
import com.cynovio.holmes.model.RefDataQuery
import com.cynovio.holmes.model.RefDataQueryResult
import com.cynovio.holmes.model.repo.FormField
import com.cynovio.holmes.model.repo.TemplateField
import com.cynovio.holmes.model.repo.TemplateFieldRefData
import com.cynovio.holmes.model.repo.refdata.RefDataColumn
import com.cynovio.holmes.model.repo.refdata.RefDataValue
import com.cynovio.holmes.service.HolmesService

import kotlinx.coroutines.runBlocking

/**
 * 基础数据服务，用来做离线查询相关业务处理。
 */
class RefDataService(val templateFieldDataSource:
                     TemplateFieldDataSource) : HolmesService() {

    companion object {
        private const val TAG = "RefDataService"
    }

    private val refDataColumnService: RefDataColumnService = RefDataColumnService()
    private val refDataValueService: RefDataValueService = RefDataValueService()

    /**
     * 按查询条件搜索基础数据，并封装在 RefDataQueryResult
     */
    fun search(refDataQuery: RefDataQuery): RefDataQueryResult {
        // Every early return hands back this result without setting its count or hint list.
        val refDataQueryResult = RefDataQueryResult()
        // 情况 1 ，如果父字段为空，且 关联字段存在，且没有值，则直接返回空
        if (!refDataQuery.hasParentField() &&
                refDataQuery.hasLinkField &&
                !refDataValueService.shouldPopulateList(
                        refDataQuery.parentValueId, refDataQuery.keyId)) {
            return refDataQueryResult
        }
        // Null means no row restriction, which the count step below treats the same as an empty
        // list.
        var rowIds: List<String>? = null
        // 如果说有依赖字段
        if (!TextUtils.isEmpty(refDataQuery.parentValueId)) {
            // A parent value id takes precedence over the parent field, and both are resolved to
            // row ids the same way.
            rowIds = findRowIdsByParentField(refDataQuery.parentValueId!!)
            // 情况 2 ，依赖字段有值，但没能找到对应 rowId refdatavalue (基础数据有问题)，返回空
            if (rowIds.isEmpty()) {
                return refDataQueryResult
            }
        } else if (!TextUtils.isEmpty(refDataQuery.parentField)) {
            rowIds = findRowIdsByParentField(refDataQuery.parentField!!)
            if (rowIds.isEmpty()) {
                return refDataQueryResult
            }
        }
        var value = mutableSetOf<RefDataValue>()

        val text = refDataQuery.field.value
        // Typed text decides the lookup first; without it, a query with a reference column and a
        // link or parent field reads that column within rowIds; otherwise the whole reference
        // column is read up to the limit.
        if (text != null && !TextUtils.isEmpty(text)) {
            value.addAll(refDataValueService.findByValue(refDataQuery, rowIds))
        } else if (refDataQuery.referenceField != null &&
                (refDataQuery.hasLinkField ||
                        refDataQuery.hasParentField())) {
            // The enclosing condition already checked referenceField, so columnIds is never null
            // here.
            val columnIds = if (refDataQuery.referenceField != null)
                listOf(refDataQuery.referenceField!!) else null
            value.addAll(refDataValueService.findByColumnIdsRowIds(columnIds!!,

                    rowIds!!))
        } else {

            // 查询所有数据
            val list = refDataValueService.findByColumnId(refDataQuery.referenceField,
                    refDataQuery.limit.toLong())
            value.addAll(list)
        }
        // Values found in the hint columns, within the same rowIds, are added to the main results.
        if (!refDataQuery.hintList.isEmpty()) {
            value.addAll(refDataValueService.findByHint(refDataQuery, rowIds))
        }
        // The count is the column's total only when there is neither a row restriction nor typed
        // text; otherwise it is the number collected, e.g. 35 values found by text report 35 even
        // if fewer are returned.
        if (!value.isEmpty()) {
            // 总条数，没过滤条件的条数
            val count = if ((rowIds == null || rowIds.isEmpty()) && (TextUtils.isEmpty(text))) refDataValueService
                    .getRefDataValueCountByColumnId(refDataQuery.referenceField) else value.size.toLong()
            refDataQueryResult.count = count
            val valueList = value.toMutableList()
            // When limit is positive and exceeded, only the first limit values are enriched; e.g.
            // limit 20 with 35 values keeps indices 0 to 19, and a limit of 0 or less keeps all.
            refDataQueryResult.valueHintList = enrichedValueWithHints(refDataQuery,
                    if (value.size > refDataQuery.limit && refDataQuery
                            .limit > 0) valueList.subList(0, refDataQuery.limit) else valueList)


        }
        return refDataQueryResult
    }

    /**
     * 封装要关联的值
     */
    private fun enrichedValueWithHints(refDataQuery: RefDataQuery, searchedRefDataValue: MutableList<RefDataValue>): List<ValueHint> {
        if (searchedRefDataValue.isEmpty()) {
            return listOf<ValueHint>()
        }
        // Collects the row id of each displayed value so that hint columns are read in one call
        // for all of them.
        val valueRowIds = CollectionUtil.transform(searchedRefDataValue, object : Transformer<String, RefDataValue> {
            override fun transform(objectToTransform: RefDataValue): String = objectToTransform.rowId!!
        })
        val refDataValueList = mutableListOf<RefDataValue>()
        if (!refDataQuery.hintList.isEmpty()) {
            refDataValueList.addAll(refDataValueService.findByColumnIdsRowIds(refDataQuery.hintList, valueRowIds))
        }

        var list = mutableListOf<ValueHint>()

        // Each ValueHint receives every non-null hint value whose rowId equals its own, in the
        // order the hint lookup returned them.
        for (refDataValue in searchedRefDataValue) {
            var valueHint = ValueHint(refDataValue.value!!, refDataValue.id!!)
            list.add(valueHint)
            for (refDataRelatedValue in refDataValueList) {
                if (refDataValue.rowId == refDataRelatedValue.rowId && refDataRelatedValue.value != null) {
                    valueHint.addHint(refDataRelatedValue.value!!)
                }
            }
        }
        return list
    }


    /**
     * 查询表单字段对应的模板字段，每次最多查询 20 个
     */
    private fun findTemplateField(formFields: List<FormField>): List<TemplateField> {
        // runBlocking holds the calling thread until every batch has loaded.
        return runBlocking {

            // Only form fields that have both refData and a templateFieldId are looked up.
            var field = formFields.filter { input -> input.refData != null && input.templateFieldId != null }.map { fi -> fi.templateFieldId!! }
            var templateFields = mutableListOf<TemplateField>()
            var pageState = 0
            // Ids are read in slices of 20; e.g. 45 ids give [0,20), [20,40) and [40,45). With no
            // ids, the do-while still makes one call with an empty slice.
            do {
                var lastPageState = pageState + 20
                if (lastPageState >= field.size) {
                    lastPageState = field.size
                }
                templateFields.addAll(templateFieldDataSource.findTemplateFieldRefDataSuspending(field.subList(pageState, lastPageState)))
                pageState = lastPageState
            } while (pageState < field.size)
            templateFields
        }
    }

    /**
     * 创建需要查询的 RefDataQuery
     */
    fun createRefDataQuery(formFields: List<FormField>, parentValueIdMap: Map<String, String>): List<RefDataQuery> {
        var refDataQueryList = mutableListOf<RefDataQuery>()
        // Each form field sharing a template field's id gets its own query, in the order the
        // template fields were returned.
        for (templateField in findTemplateField(formFields)) {
            for (formField in formFields) {
                if (templateField.id != formField.templateFieldId) continue
                templateField.refData?.let { refData: TemplateFieldRefData ->
                    createRefDataQuery(formField, refData, parentValueIdMap)?.let { refDataQuery ->
                        refDataQueryList.add(refDataQuery)
                    }
                }
            }
        }
        return refDataQueryList
    }

    /**
     * 为当前字段，构造一个 RefDataQuery
     */
    private fun createRefDataQuery(formField: FormField, templateFieldRefData: TemplateFieldRefData, parentValueIdMap: Map<String, String>): RefDataQuery? {
        // Without a column id no query is built, and the caller drops the null.
        val columnId = templateFieldRefData.columnId
        if (columnId != null) {
            val refDataQuery = RefDataQuery(columnId, formField)
            val parentTemplateFieldId: String? = templateFieldRefData.parentTemplateFieldId
            if (parentTemplateFieldId != null && !parentTemplateFieldId.isBlank()) {
                refDataQuery.parentField = parentTemplateFieldId
                // The map may lack this parent, leaving parentValueId null so that search falls
                // back to parentField.
                refDataQuery.parentValueId = parentValueIdMap.get(parentTemplateFieldId);
            }
            val linkId = templateFieldRefData.linkId
            if (linkId != null && !linkId.isBlank()) {
                refDataQuery.hasLinkField = (templateFieldRefData.linkId != null
                        && !templateFieldRefData.linkId!!.isBlank())
                // The key id comes from the link column's parent column if that column is a key;
                // otherwise it comes from the key column of the parent's table. If either column
                // is missing, keyId stays unset.
                var column: RefDataColumn? = refDataColumnService.findById(linkId)
                column?.let { c ->
                    if (!c.parentColumnId.isNullOrBlank()) {
                        var rawParentColumn = refDataColumnService.findById(c.parentColumnId!!)
                        if (rawParentColumn != null && rawParentColumn.isKey) {
                            refDataQuery.keyId = rawParentColumn.id

                        } else {

                            rawParentColumn?.let { p ->
                                var keyColumn = refDataColumnService.findKeyColumn(p.tableId!!)
                                keyColumn?.let { k -> refDataQuery.keyId = k.id }
                            }
                        }
                    }
                }
            }
            // Both hint slots are always passed, hintId1 before hintId2, with an empty string
            // standing in for a missing id.
            refDataQuery.addHint(templateFieldRefData.hintId1 ?: "").addHint(templateFieldRefData.hintId2
                    ?: "")
            return refDataQuery
        }
        return null
    }

    /**
     * 通过父字段找到对应的 refdatavalue ,然后取它们的 rowId
     */
    private fun findRowIdsByParentField(parentField: String): List<String> {
        // One row id is taken per value of the parent field, in the order the value service
        // returns them.
        val parentRefDataValueList = refDataValueService.findByParentField(parentField)
        return CollectionUtil.transform(parentRefDataValueList, object : Transformer<String, RefDataValue> {
            override fun transform(objectToTransform: RefDataValue): String = objectToTransform.rowId!!
        })
    }
}

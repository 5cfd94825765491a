/*
 * Coordinates cascading reference-data fields, where a child field's choices depend on the value
 * picked in its parent field. Widgets and queries are registered by templateFieldId, and the
 * subscribers receive bus events only between startEventListeners and stopEventListeners. When a
 * parent's value changes or is cleared, its child queries are found by their parentField,
 * optionally emptied, and rerun through RefDataSearchUseCase. The callback fills each child's
 * dropdown, may auto-select a value, and then repeats the process one level down. A load-more
 * event stores templateFieldId, and onRefDataSearchItemSelected later reads it, so that event must
 * come first.
 */
package com.cynovio.holmes.presentation.formdetail

import android.app.Activity
import android.text.TextUtils
import com.cynovio.holmes.broadcast.event.ChangeEventType
import com.cynovio.holmes.broadcast.event.ClearChildEvent
import com.cynovio.holmes.broadcast.event.FormFieldValueChangeEvent
import com.cynovio.holmes.broadcast.event.RefDataListOnClickEvent
import com.cynovio.holmes.commons.broadcast.event.EventBusFactory
import com.cynovio.holmes.commons.logs.DurationCalculator
import com.cynovio.holmes.commons.logs.Logger
import com.cynovio.holmes.commons.ui.model.ValueHint
import com.cynovio.holmes.commons.ui.widget.util.DelayAutoCompleteTextView
import com.cynovio.holmes.commons.ui.widget.util.RefDataLoadMoreEvent
import com.cynovio.holmes.commons.usecase.UseCaseCallback
import com.cynovio.holmes.commons.usecase.UseCaseHandler
import com.cynovio.holmes.commons.usecase.UseCaseRequest
import com.cynovio.holmes.commons.usecase.UseCaseResponse
import com.cynovio.holmes.commons.util.collection.CollectionUtil
import com.cynovio.holmes.data.source.TemplateFieldDataSource
import com.cynovio.holmes.model.RefDataQuery
import com.cynovio.holmes.model.RefDataQueryResult
import com.cynovio.holmes.model.repo.FormField
import com.cynovio.holmes.model.repo.refdata.FormFieldRefData
import com.cynovio.holmes.presentation.refdatasearch.RefDataSearchActivity
import com.cynovio.holmes.service.refdata.RefDataColumnService
import com.cynovio.holmes.service.refdata.RefDataSearchUseCase
import com.cynovio.holmes.service.refdata.RefDataService
import com.cynovio.holmes.service.refdata.RefDataValueService
import com.cynovio.holmes.widget.Field
import com.cynovio.holmes.widget.FormSearchAutoComplete
import com.cynovio.holmes.widget.FormWidget
import com.google.common.eventbus.EventBus
import com.google.common.eventbus.Subscribe

/**
 * This class handles the events pertaining to Ref Data with a parent-child or cascade structure:
 * registering Ref Data widgets and queries, value changes, value selection and clearing of child fields.
 */
class RefDataManager(private val activity: Activity, templateFieldDataSource: TemplateFieldDataSource) {

    /**
     * Shared bus from the factory; the subscriber methods below receive nothing until
     * startEventListeners registers this instance.
     */
    private val eventBus: EventBus = EventBusFactory.getInstance().eventBus
    private val TAG = RefDataManager::class.java.simpleName
    /**
     * Keyed by the query field's templateFieldId; registering a second query with the same id
     * replaces the first.
     */
    private var refDataQueryMap: MutableMap<String, RefDataQuery>? = null
    /**
     * Uses the same key as refDataQueryMap, so a query's field.templateFieldId also finds its
     * widget.
     */
    private var refDataFormWidgetMap: MutableMap<String, FormWidget>? = null
    /**
     * Keyed by fieldId, not templateFieldId; holds the valueId a field had when its list was last
     * clicked, which onFormFieldValueChange compares against to decide whether children must be
     * cleared.
     */
    private var previousRefDataValueIds: HashMap<String, String>? = null
    private val refDataValueService: RefDataValueService
    private val refDataColumnService: RefDataColumnService
    private val refDataService: RefDataService
    val useCaseHandler: UseCaseHandler
    /**
     * Set only by onRefDataLoadMoreEvent and read by onRefDataSearchItemSelected; if no load-more
     * event came first it is null and both widget lookups find nothing.
     */
    private var templateFieldId: String? = null
    /**
     * True only while onRefDataSearchItemSelected runs onFormFieldValueChange, which forces the
     * children to be cleared.
     */
    private var fromRefDataSearchResult: Boolean = false

    init {

        this.refDataValueService = RefDataValueService()
        this.refDataColumnService = RefDataColumnService()
        this.refDataService = RefDataService(templateFieldDataSource)
        this.useCaseHandler = UseCaseHandler.instance
        this.refDataQueryMap = HashMap()
        this.refDataFormWidgetMap = HashMap()
        this.previousRefDataValueIds = HashMap()
    }

    /**
     * A null id is logged and the widget is skipped; a repeated id replaces the earlier widget.
     */
    fun addWidget(widget: FormWidget, templateFieldId: String?) {
        if (templateFieldId == null) {
            Logger.w(TAG, "templateFieldId of field with id: " + widget.formField.id + " is null.")
            return
        }

        if (refDataFormWidgetMap != null) {
            refDataFormWidgetMap!![templateFieldId] = widget
        }
    }

    /**
     * Fresh maps replace the old ones, dropping every registration and recorded value;
     * templateFieldId and the bus registration are left as they were.
     */
    fun clear() {
        this.refDataQueryMap = HashMap()
        this.refDataFormWidgetMap = HashMap()
        this.previousRefDataValueIds = HashMap()
    }

    @Subscribe
    fun onRefDataItemClickEvent(event: RefDataListOnClickEvent) {
        onRefDataItemClickEvent(event.formField)
    }

    @Subscribe
    fun onClearChildEvent(event: ClearChildEvent) {
        onClearChildEvent(event.formField.templateFieldId)
    }

    /**
     * Opens the full search screen for the field's query; the stored templateFieldId is what a
     * later selection from that screen is applied to.
     */
    @Subscribe
    fun onRefDataLoadMoreEvent(refDataLoadMoreEvent: RefDataLoadMoreEvent) {
        this.templateFieldId = refDataLoadMoreEvent.templateFieldId
        if (templateFieldId != null) {
            val refDataQuery = findRefDataQuery(templateFieldId!!)
            if (refDataQuery != null) {
                val intent = RefDataSearchActivity.createIntent(activity, refDataQuery)
                activity.startActivityForResult(intent, RC_REF_DATA_SEARCH)
            }
        }
    }

    /**
     * Ignores every type except REF_DATA, and drops events whose field or templateFieldId is null.
     */
    @Subscribe
    fun onFormFieldValueChange(event: FormFieldValueChangeEvent) {
        if (ChangeEventType.REF_DATA == event.type) {
            val formField = event.update.formField
            if (formField != null) {
                val templateFieldId = formField.templateFieldId
                if (templateFieldId != null) {
                    this.onFormFieldValueChange(templateFieldId, event.selectedValueId)
                }
            }
        }
    }

    /**
     * Pair with stopEventListeners so the bus stops delivering to this instance once it is no
     * longer in use.
     */
    fun startEventListeners() {
        eventBus.register(this)
    }

    fun stopEventListeners() {
        eventBus.unregister(this)
    }

    /**
     * Empties the field's own stored value, then passes a null parent value with clearing on, so
     * every child is emptied and requeried without a parent filter.
     */
    fun onClearChildEvent(templateFieldId: String?) {
        val refDataQuery = refDataQueryMap?.get(templateFieldId)
        if (refDataQuery != null) {
            refDataQuery.field.refDataValue = null
            refDataQuery.field.refDataValueString = null

            populateValueHint(getChildFieldsRefDataQuery(refDataQuery.field.templateFieldId), null, true)
        }
    }

    /**
     * Requeries the children of the changed field, filtered by selectedValueId. Children are
     * cleared when the change comes from the search screen, or when the field holds a value, a
     * value was recorded on click, and the two differ. For example, recorded "A" and current
     * valueId "B" clear them; a missing recording does not.
     */
    fun onFormFieldValueChange(templateFieldId: String?, selectedValueId: String?) {
        val durationCalculator = DurationCalculator().start()
        val formWidget = refDataFormWidgetMap?.get(templateFieldId)
        if (formWidget != null) {
            val formField = formWidget.formField as FormField
            val refDataQueryList = getChildFieldsRefDataQuery(formField.templateFieldId)
            // Read before the valueId is overwritten below, so the comparison sees the value from
            // before this change.
            val previousSelectedValueId = previousRefDataValueIds?.get(formField.fieldId)

            populateValueHint(refDataQueryList, selectedValueId,
                    fromRefDataSearchResult || (formField.refDataValue != null && previousSelectedValueId != null && previousSelectedValueId != formField.refDataValue!!.valueId))

            // Only an existing refDataValue is updated; a field without one gets no new object
            // here.
            if (formField.refDataValue != null) {
                formField.refDataValue!!.valueId = selectedValueId
            }
        }
        Logger.d("PerformanceLogger", TAG + ".onFormFieldValueChange: " + durationCalculator.end().formattedTime)
    }

    /**
     * The flag is set before and reset after the nested call, so only this path forces clearing.
     */
    fun onRefDataSearchItemSelected(selectedValueId: String, selectedValue: String) {
        this.fromRefDataSearchResult = true
        val formWidget = refDataFormWidgetMap?.get(templateFieldId)
        if (formWidget != null) {
            val formFieldRefData = FormFieldRefData()
            formFieldRefData.valueId = selectedValueId
            formFieldRefData.value = selectedValue

            // Both the stored value object and the widget's displayed text are set, so later reads
            // of refDataValue and value agree.
            formWidget.formField.refDataValue = formFieldRefData
            formWidget.value = selectedValue
        }
        // Runs even when no widget was found; onFormFieldValueChange then finds nothing either and
        // only logs its duration.
        onFormFieldValueChange(templateFieldId, selectedValueId)
        this.fromRefDataSearchResult = false
        (formWidget as? FormSearchAutoComplete)?.searchText?.dismissDropDown()
    }

    /**
     * Records the field's current valueId under its fieldId before requerying. isClearChild is set
     * to false, so when the callback cascades, children are requeried without being emptied.
     */
    fun onRefDataItemClickEvent(formField: Field) {
        if (refDataQueryMap != null) {
            val refDataQuery = refDataQueryMap!![formField.templateFieldId]
            if (refDataQuery != null) {

                val refDataValue = refDataQuery.field.refDataValue
                if (refDataValue != null) {
                    val fieldId = refDataQuery.field.fieldId
                    val valueId = refDataValue.valueId
                    if (fieldId != null && valueId != null) {
                        if (previousRefDataValueIds != null) {
                            previousRefDataValueIds!![fieldId] = valueId
                        }
                    }
                }
                refDataQuery.isClearChild = false

                performQuery(refDataQuery)
            }
        }
    }

    fun findRefDataQuery(templateFieldId: String): RefDataQuery? {
        return if (refDataQueryMap != null) refDataQueryMap!![templateFieldId] else null
    }

    /**
     * Delegates to RefDataService; the result is registered separately through addRefDataQuery.
     */
    fun createRefDataQuery(fields: List<FormField>, selectedValueIdMap: Map<String, String>): List<RefDataQuery> {
        return refDataService.createRefDataQuery(fields, selectedValueIdMap)
    }

    /**
     * Queries whose field has no templateFieldId are skipped, and a duplicate id overwrites the
     * earlier query.
     */
    fun addRefDataQuery(refDataQueries: List<RefDataQuery>) {
        for (refDataQuery in refDataQueries) {
            val templateFieldId = refDataQuery.field.templateFieldId
            if (templateFieldId != null) {
                if (refDataQueryMap != null) {
                    refDataQueryMap!![templateFieldId] = refDataQuery
                }
            }
        }
    }

    /**
     * Scans every registered query and keeps those whose parentField equals the argument. A null
     * argument matches nothing, because queries without a parentField are skipped.
     */
    private fun getChildFieldsRefDataQuery(changedParentField: String?): List<RefDataQuery> {
        val result = ArrayList<RefDataQuery>()
        if (refDataQueryMap != null) {
            val keys = refDataQueryMap!!.keys
            if (keys != null) {

                // Collect the queries whose parent field is the changed field
                for (key in keys) {
                    val parentField = if (refDataQueryMap != null) refDataQueryMap!![key] else null
                    val parentFieldId = parentField?.parentField
                    if (parentFieldId != null) {
                        if (changedParentField == parentField?.parentField) {
                            result.add(parentField!!)
                        }
                    }
                }
            }
        }
        return result
    }

    /**
     * This method performs a query for each child Ref Data query that has a parent field.
     * The result is then populated into the UI that calls this method, i.e. Ref Data UI
     */
    private fun populateValueHint(
        refDataQueryList: List<RefDataQuery>,
        parentValueId: String?,
        shouldClearChild: Boolean
    ) {
        // Queries without a parent field are passed over, even when they are in the list.
        val durationCalculator = DurationCalculator().start()

        for (refDataQuery in refDataQueryList) {
            if (refDataQuery.hasParentField()) {
                if (shouldClearChild) {
                    clearFieldAndLinkValue(refDataQuery.field.templateFieldId)
                }

                // The && binds first, so a query runs when a parent value is present, or when it
                // is empty but clearing was requested. With an empty parent and no clearing, the
                // child is left with its old list.
                if (!TextUtils.isEmpty(parentValueId) || TextUtils.isEmpty(parentValueId) && shouldClearChild) {
                    refDataQuery.parentValueId = parentValueId
                    refDataQuery.isClearChild = shouldClearChild

                    performQuery(refDataQuery)
                }
            }
        }
        Logger.d("PerformanceLogger", TAG + ".populateValueHint: " + durationCalculator.end().formattedTime)
    }

    /**
     * Each call caps results at the dropdown's MAX_RESULTS and uses a new use case and callback,
     * so concurrent queries do not share callback state.
     */
    private fun performQuery(refDataQuery: RefDataQuery) {
        refDataQuery.limit = DelayAutoCompleteTextView.MAX_RESULTS

        useCaseHandler.execute(RefDataSearchUseCase(refDataValueService, refDataColumnService),
                UseCaseRequest(refDataQuery), RefDataSearchUseCaseCallback())
    }

    /**
     * Does nothing unless both id and text are present; the widget update is posted to the UI
     * thread whichever thread the callback runs on.
     */
    private fun setSelectedValue(formSearchAutoComplete: FormSearchAutoComplete?, selectedValueId: String?, selectedValue: String?) {
        if (selectedValueId != null && selectedValue != null) {
            activity.runOnUiThread { formSearchAutoComplete?.setSelectedValue(selectedValueId, selectedValue) }
        }
    }

    /**
     * Empties the widget and its result list, then recurses through its children so that every
     * descendant of the field is cleared too.
     */
    private fun clearFieldAndLinkValue(templateFieldId: String?) {
        val formWidget = if (refDataFormWidgetMap != null) refDataFormWidgetMap!![templateFieldId] else null
        if (formWidget != null) {
            val autoComplete = formWidget as FormSearchAutoComplete?
            autoComplete!!.setValueToEmpty()
            autoComplete!!.clearSearchResultList()

            val childQueryList = getChildFieldsRefDataQuery(templateFieldId)
            for (query in childQueryList) {
                clearFieldAndLinkValue(query.field.templateFieldId)
            }
        }
    }

    /**
     * Receives the results of performQuery and reads the originating query back from the response
     * to find the widget to fill.
     */
    inner class RefDataSearchUseCaseCallback : UseCaseCallback<UseCaseResponse<RefDataQueryResult>> {

        override fun onSuccess(response: UseCaseResponse<RefDataQueryResult>?) {

            if (response == null) {
                return
            }

            val useCaseResponse = response.responseValue
            val refDataQuery = useCaseResponse.refDataQuery

            val field = refDataQuery?.field
            val templateFieldId = field?.templateFieldId

            var refDataFormWidget: FormWidget? = null

            if (field != null && templateFieldId != null && refDataFormWidgetMap != null) {
                refDataFormWidget = refDataFormWidgetMap!![templateFieldId]
            }
            val formSearchAutoComplete = refDataFormWidget as FormSearchAutoComplete?

            if (refDataFormWidget == null) {
                return
            }
            // With no matches the list is emptied and the method returns early, so the children of
            // this field are not requeried.
            if (useCaseResponse.count == 0L) {
                // There is no value found, clear the UI
                formSearchAutoComplete?.clearSearchResultList()
                return
            }

            val valueHintList = useCaseResponse.valueHintList
            // Shows the hints along with the total count, which can exceed the MAX_RESULTS cap set
            // in performQuery.
            formSearchAutoComplete?.setSearchResultList(valueHintList as MutableList<ValueHint>?, useCaseResponse.count)

            // Without a link field, the value is filled in from the row of the selected parent value
            if (!refDataQuery!!.hasLinkField) {
                // 1. Look for a parent value id in RefDataValue. This is to find the rowId of the parent value
                val parentValueId = refDataQuery.parentValueId
                val parentValue = if (parentValueId != null) refDataValueService.findById(parentValueId) else null

                // 2. Look for any RefDataValue that matches the reference column id and the rowId.
                // This is to check if a field value needs to be filled in based on the selected parent value
                val rowId = parentValue?.rowId

                val value = rowId?.let { refDataValueService.findByColumnIdRowId(refDataQuery.referenceField, it) }
                val selectedValue = formSearchAutoComplete?.value


                // Skipped only when both the looked-up value and the widget's current text are
                // empty; an empty looked-up value still overwrites non-empty text.
                if (value != null && (!TextUtils.isEmpty(value.value) || TextUtils.isEmpty(value.value) && !TextUtils.isEmpty(selectedValue))) {
                    setSelectedValue(formSearchAutoComplete, value.id, value.value)
                }
            } else {
                // Auto fill in the single result if there is only one result
                if (valueHintList?.size == 1) {
                    val single = CollectionUtil.getFirst(valueHintList)
                    val value = formSearchAutoComplete?.field?.value
                    val existingRefDataValue = formSearchAutoComplete?.field?.refDataValue
                    if (value == null || value == "" ||
                            existingRefDataValue != null && single?.id != existingRefDataValue.valueId) {
                        setSelectedValue(formSearchAutoComplete, single?.id, single?.value)
                    }
                }
            }

            // Cascades one level down, passing this field's current valueId and the query's
            // isClearChild flag, so a chain of fields is refreshed level by level through repeated
            // callbacks.
            val childFieldsRefDataQuery = getChildFieldsRefDataQuery(field?.templateFieldId)
            if (childFieldsRefDataQuery.isNotEmpty()) {
                val refDataValue = refDataQuery.field.refDataValue
                val selectedValueId = if (refDataQuery.field.refDataValue != null) refDataValue?.valueId else null
                populateValueHint(childFieldsRefDataQuery, selectedValueId, refDataQuery.isClearChild)
            }
        }

        /**
         * Failures are ignored: the list keeps its previous contents and nothing cascades.
         */
        override fun onFailure(error: Exception) {}
    }

    companion object {
        /**
         * Request code passed to startActivityForResult when the search screen is opened in
         * onRefDataLoadMoreEvent.
         */
        val RC_REF_DATA_SEARCH = 302
    }
}

/*
 * Turns a task's forms into pager pages, one per HEADER1 field, and builds a fragment for each
 * page on demand. Callers must call setTask before init, and init before the pager asks for pages.
 * init sorts the forms, groups each form's fields into section models keyed by header id, and
 * collects calculation fields. It then sends those fields to the calculation use case, whose
 * results go out on the event bus, and builds ref data queries on a background task. When the user
 * navigates away from a page, the visible fragment's fields are saved, looked-up values are copied
 * into the task, and the task is saved through the update use case.
 */
package com.cynovio.holmes.presentation.formdetail

import android.app.Activity
import android.content.Context
import android.os.AsyncTask
import android.support.v4.app.Fragment
import android.support.v4.app.FragmentManager
import android.support.v4.app.FragmentStatePagerAdapter
import android.text.TextUtils
import android.util.SparseArray
import android.view.ViewGroup

import com.cynovio.holmes.broadcast.event.FormFieldCalculationCompleteEvent
import com.cynovio.holmes.broadcast.event.FormFieldUpdate
import com.cynovio.holmes.commons.broadcast.event.EventBusFactory
import com.cynovio.holmes.commons.logs.DurationCalculator
import com.cynovio.holmes.commons.logs.Logger
import com.cynovio.holmes.commons.usecase.UseCase
import com.cynovio.holmes.commons.usecase.UseCaseCallback
import com.cynovio.holmes.commons.usecase.UseCaseHandler
import com.cynovio.holmes.commons.usecase.UseCaseRequest
import com.cynovio.holmes.commons.usecase.UseCaseResponse
import com.cynovio.holmes.domain.model.FormFieldDomain
import com.cynovio.holmes.domain.usecase.form.PerformCalculationUseCase
import com.cynovio.holmes.model.FieldType
import com.cynovio.holmes.model.repo.Address
import com.cynovio.holmes.model.repo.Form
import com.cynovio.holmes.model.repo.FormField
import com.cynovio.holmes.model.repo.Task
import com.cynovio.holmes.presentation.FormComparator
import com.cynovio.holmes.presentation.taskdetail.model.FormSectionModel
import com.cynovio.holmes.service.CalculationManager
import com.cynovio.holmes.service.TaskSaveService
import com.cynovio.holmes.util.DateTimeUtil
import com.cynovio.holmes.util.FormUtil
import com.google.common.eventbus.EventBus

import java.util.ArrayList
import java.util.Collections
import java.util.Date
import java.util.HashMap

/**
 * FragmentStatePagerAdapter creates pages through getItem and may destroy them once they are
 * off-screen. getCount reads formHeaders, so the pager has no pages until init has run.
 */
class FormPagerAdapter(
        private val useCaseHandler: UseCaseHandler,
        private val taskUpdateUseCase: UseCase<UseCaseRequest<Task>, UseCaseResponse<Task>>,
        private val performCalculationUseCase: PerformCalculationUseCase,
        fragmentManager: FragmentManager,
        private val activity: Activity,
        var refDataManager: RefDataManager) : FragmentStatePagerAdapter(fragmentManager) {

    companion object {
        private val TAG = "FormPagerAdapter"
    }

    /**
     * Pager position is the index into this list. Each entry is a real or dummy HEADER1 field.
     */
    private var formHeaders: MutableList<FormField> = mutableListOf()
    private val calculationManager: CalculationManager = CalculationManager.instance
    /**
     * Holds the CALCULATION fields of every form, which performCalculation sends as a single
     * request.
     */
    private var calcFormFields: MutableList<FormFieldDomain> = mutableListOf()
    /**
     * Keyed by the header's mobileFieldId, which getItem uses to find a page's fields; a second
     * header with the same id replaces the first entry.
     */
    private var formSectionModels: SparseArray<FormSectionModel> = SparseArray()
    /**
     * Null until init runs. Holds the live fragments so handleOnNavigatePage can find the visible
     * one.
     */
    private var formDetailFragments: ArrayList<FormDetailFragment>? = null
    private var formLockingManager: FormLockingManager? = null

    /**
     * Must be set through setTask before init, saveTask or the calculation callbacks read it, or
     * access throws.
     */
    private lateinit var task: Task
    private var taskSaveService: TaskSaveService? = null
    private var isFormEditable: Boolean = false
    private var taskScreenUrl: String? = null

    val context: Context
        get() = activity

    /**
     * saveTask reads these values and copies them into the task when they differ from it.
     */
    val formLookupValueHolder: FormLookupValueHolder = FormLookupValueHolder()

    private val eventBus: EventBus? = EventBusFactory.getInstance().eventBus

    class FormLookupValueHolder {
        var dispatchAdd: Address? = null
        var dueDate: Date? = null
    }

    /**
     * Runs off the main thread, so refDataManager is used from a background thread here; the Long
     * result is always null.
     */
    inner class PopulateRefDataQueryTask : AsyncTask<Form, Int, Long>() {
        private val TAG = PopulateRefDataQueryTask::class.java.simpleName

        override fun doInBackground(vararg params: Form): Long? {
            val formsList = listOf(*params)
            populateRefDataQuery(formsList)
            return null
        }

        /**
         * Creates the ref data queries of the given forms and registers them with the ref data manager.
         */
        private fun populateRefDataQuery(forms: List<Form>) {
            val durationCalculator = DurationCalculator().start()
            // templateFieldId -> selected ref data value id map.
            val lookupMap = createSelectedValueIdMap(forms)

            for (form in forms) {
                val fields = form.fields?.toList()
                // Forms with null or empty field lists get no query.
                if (fields.isNullOrEmpty()) {
                    continue
                }
                val formRefDataQuery = refDataManager.createRefDataQuery(fields, lookupMap)
                // Add ref data query to ref data manager
                refDataManager.addRefDataQuery(formRefDataQuery)
            }
            Logger.d("PerformanceLogger", "$TAG.populateRefDataQuery: " + durationCalculator.end().formattedTime)
        }
    }

    /**
     * Requires task.forms to be non-null (the !! throws otherwise). Forms are ordered by
     * FormComparator, so page order follows form order, then field sequence within a form.
     */
    fun init() {
        Logger.d("PerformanceLogger", "Start %s.init()", TAG)
        val durationCalculator = DurationCalculator().start()

        val forms = ArrayList(task.forms!!).sortedWith(FormComparator())
        for (form in forms) {
            groupFieldsByHeader(form)
            val formFields = form.fields
            if (formFields != null) {
                val formFieldDomainList = formFields.map { FormFieldDomain(it) }.toList()
                calculationManager.initCalcValues(formFieldDomainList)
            }
            populateCalcFields(form)
        }

        // Runs after the loop so that a single request carries the calculation fields of every
        // form.
        performCalculation()
        // Populate ref data queries off the main thread
        PopulateRefDataQueryTask().execute(*forms.toTypedArray())

        // Built from the section models filled by the loop above, so it must come after grouping.
        formLockingManager = FormLockingManager(formSectionModels)

        // The size is only a capacity hint; the list starts empty and getItem fills it.
        formDetailFragments = ArrayList(formHeaders.size)

        Logger.d("PerformanceLogger", "$TAG.init() Completed in: " + durationCalculator.end().formattedTime)
    }

    /**
     * Sorts a copy, so form.fields keeps its order. Example: sorted types [TEXT, TEXT, H1 A, TEXT,
     * H1 B, NUMBER] with the dummy flag set. The dummy section gets both TEXT fields and
     * startIndexHeader1 becomes 2. A then gets the TEXT field and B gets the NUMBER field, giving
     * pages in the order dummy, A, B.
     */
    private fun groupFieldsByHeader(currentForm: Form) {
        val headerIds = ArrayList<Int>()
        val clonedList = ArrayList<FormField>(currentForm.fields!!)

        var formFields: MutableList<FormField> = clonedList
        sortFields(formFields)

        val task = this.task
        val taskId = task.mobileTaskId

        var startIndexHeader1: Int = 0
        if (currentForm.isFirstElementNotHeader1) {
            val dummyHeader = createDummyHeader1(currentForm)
            // The dummy header's id is used as the key of its section
            val mobileFieldId = dummyHeader.mobileFieldId
            headerIds.add(mobileFieldId)
            formHeaders.add(dummyHeader)

            val headerFields = ArrayList<FormField>()
            for (index in formFields.indices) {
                val field = formFields[index]
                // Fields before the first header1 belong to the dummy header
                if (FieldType.HEADER1.intValue == field.type) {
                    startIndexHeader1 = index
                    break
                }
                headerFields.add(field)
            }
            val sectionModel = FormSectionModel(headerFields, mobileFieldId, taskId)
            formSectionModels.put(mobileFieldId, sectionModel)
        }

        if (startIndexHeader1 != 0) {
            // subList is a view of the sorted copy that starts at the first HEADER1, so fields
            // already placed under the dummy header are not grouped twice.
            formFields = formFields.subList(startIndexHeader1, formFields.size)
        }

        var formFieldKey: Int = 0
        var sectionModel = FormSectionModel()
        for (field in formFields) {
            // only add unique header
            if (FieldType.HEADER1.intValue == field.type && !formHeaders.contains(field)) {
                formFieldKey = field.mobileFieldId
                formHeaders.add(field)

                sectionModel = FormSectionModel(formFieldKey, taskId)
                formSectionModels.put(formFieldKey, sectionModel)
            } else {
                sectionModel.formFields!!.add(field)
            }
        }
    }

    /**
     * Sort fields according to their sequence.
     *
     * @param formFields The list of fields to be sorted
     */
    private fun sortFields(formFields: MutableList<FormField>) {
        // Orders fields by ascending sequence; Collections.sort is stable, so fields with equal
        // sequence keep their relative order.
        Collections.sort(formFields) { field1, field2 -> field1.sequence - field2.sequence }
    }

    /**
     * Populate calculation fields using the specified form.
     * This will look for all calculation field in the form
     * and store that in a list for further reference.
     *
     * @param form The form to look for calculation field.
     */
    private fun populateCalcFields(form: Form) {
        Logger.d(TAG, "populateCalcFields - Populating calculation fields")
        for (field in form.fields!!) {
            if (FieldType.CALCULATION.intValue == field.type) {
                // The wrapped field is stored, and performCalculation later reads its
                // templateFieldId to address the update event.
                calcFormFields.add(FormFieldDomain(field))
            }
        }
    }

    /**
     * This is required for ref data query, so that we can query using value of parent
     *
     * @param forms
     * @return Map of templateFieldId to selected ref data value id
     */
    fun createSelectedValueIdMap(forms: List<Form>): Map<String, String> {
        // Keys are templateFieldId strings. Fields without a refDataValue, or with an empty
        // valueId, add nothing. If two fields share a templateFieldId, the one visited later wins.
        val lookupMap = HashMap<String, String>()
        for (form in forms) {
            for (field in form.fields!!) {
                if (field.refDataValue != null && field.templateFieldId == null) {
                    Logger.w(TAG, "templateFieldId of field ([label|id]) [" + field.label + "|" + field.id + "] is null.")
                    continue
                }
                if (field.refDataValue != null && !TextUtils.isEmpty(field.refDataValue!!.valueId)) {
                    lookupMap[field.templateFieldId!!] = field.refDataValue!!.valueId!!
                }
            }
        }
        return lookupMap
    }

    /**
     * Builds a HEADER1 field titled after the form; both its id and templateFieldId are the form's
     * mobile id as a string.
     */
    private fun createDummyHeader1(currentForm: Form): FormField {
        val title = currentForm.title
        val field = FormField()
        field.form = currentForm
        field.id = currentForm.formMobileId.toString()
        field.label = title
        field.type = FieldType.HEADER1.intValue
        field.templateFieldId = currentForm.formMobileId.toString()
        val fields = currentForm.fields
        // For a form without fields, mobileFieldId keeps FormField's default value.
        if (fields != null && !fields.isEmpty()) {
            field.mobileFieldId = FormUtil.generateDummyHeaderId(currentForm, title)
        }

        Logger.d(TAG, "Created dummy header for " + title + " form")
        return field
    }

    override fun getCount(): Int = formHeaders.size

    override fun getPageTitle(position: Int): CharSequence? = formHeaders[position].label

    /**
     * Each call creates a new fragment. If no section model is found, the fragment is returned
     * without init being called on it.
     */
    override fun getItem(position: Int): Fragment {
        val currentFormField = formHeaders[position]
        val sectionModel = formSectionModels[currentFormField.mobileFieldId]

        val fragment = FormDetailFragment.createFragment(isFormEditable, taskScreenUrl ?: "")

        if (sectionModel != null) {
            // formLockingManager is only set by init, so calling this before init throws.
            fragment.init(this, sectionModel, refDataManager, calculationManager, formLockingManager!!)
        }

        // Every getItem call adds a fragment, and destroyItem removes it again when the page is
        // destroyed.
        formDetailFragments?.add(fragment)
        return fragment
    }

    override fun destroyItem(container: ViewGroup, position: Int, `object`: Any) {
        // Uses an identity check, so only the instance being destroyed is removed, even if another
        // fragment compares equal to it.
        formDetailFragments?.removeAll { it === `object` }
        super.destroyItem(container, position, `object`)
    }

    /**
     * A header matches only when both its id and label match, and the last match wins. If nothing
     * matches, indexOf(null) returns -1.
     */
    fun getSelectedPosition(formFieldMobileId: Int, headerLabel: String): Int {
        var formHeader: FormField? = null
        for (currentHeader in getFormHeaders()!!) {
            if (formFieldMobileId == currentHeader.mobileFieldId && headerLabel == currentHeader.label) {
                formHeader = currentHeader
            }
        }

        return getFormHeaders()?.indexOf(formHeader) ?: -1
    }

    fun handleOnNavigatePage() {
        // isVisibleToUser picks the page on screen. If no page is visible, only the task is saved.
        val visibleFormFragment = formDetailFragments.orEmpty().firstOrNull { it.isVisibleToUser }
        visibleFormFragment?.saveFormFields()
        saveTask()
    }

    /**
     * Should be balanced by stopEventListeners, which stops the same two managers.
     */
    fun startEventListeners() {
        formLockingManager?.startEventListeners()
        refDataManager.startEventListeners()
    }

    fun stopEventListeners() {
        formLockingManager?.stopEventListeners()
        refDataManager.stopEventListeners()
    }

    /**
     * Replaces the collections with new empty ones, so getCount returns 0 afterwards;
     * formDetailFragments and formLockingManager are left as they are.
     */
    fun cleanUp() {
        Logger.d(TAG, "cleanUp")
        calcFormFields = ArrayList()
        formHeaders = ArrayList()
        formSectionModels = SparseArray()
    }

    /**
     * The due date is replaced only when the task already has one and its string form differs from
     * the looked-up date. The dispatch address is replaced whenever it differs by string form,
     * including when the task has none. The save callbacks only log.
     */
    private fun saveTask() {
        // Update due date & dispatch address from the looked-up values
        if (task.dueDate != null && formLookupValueHolder.dueDate != null) {
            // Only update if it is a different date
            if (formLookupValueHolder.dueDate!!.toString() != task.dueDate!!.toString()) {
                task.dueDate = DateTimeUtil.toWebUiDateFormat(formLookupValueHolder.dueDate)
            }
        }
        val dispatchAdd = formLookupValueHolder.dispatchAdd
        if (dispatchAdd != null) {
            if (dispatchAdd.toString() != task.dispatchAddress?.toString()) {
                task.dispatchAddress = dispatchAdd
            }
        }

        // initiate service
        useCaseHandler.execute(taskUpdateUseCase, UseCaseRequest(task),
                object : UseCaseCallback<UseCaseResponse<Task>> {
                    override fun onSuccess(response: UseCaseResponse<Task>?) {
                        Logger.d(TAG, "Successfully saved task: " + task.toLogString())
                    }

                    override fun onFailure(error: Exception) {
                        Logger.e(TAG, "Error while saving task: " + task.toLogString(), error)
                    }
                })
    }

    fun performCalculation() {
        // Casts the use case to the generic type the handler expects. toList() sends a snapshot,
        // so a later cleanUp does not change the request in flight.
        useCaseHandler.execute(performCalculationUseCase as UseCase<UseCaseRequest<List<FormFieldDomain>>, UseCaseResponse<List<FormFieldDomain>>>,
                UseCaseRequest(calcFormFields.toList()),
                object : UseCaseCallback<UseCaseResponse<List<FormFieldDomain>>> {
            override fun onSuccess(response: UseCaseResponse<List<FormFieldDomain>>?) {
                Logger.d(TAG, "Successfully performed calculation: " + task.toLogString())
                // A null response posts no events.
                val responseValues = response?.responseValue ?: emptyList()
                for (responseValue in responseValues) {
                    val formField = responseValue.formField
                    val templateFieldId = formField.templateFieldId
                    // Results without a templateFieldId are skipped, because listeners are
                    // addressed by that id; the value must be non-null or !! throws.
                    if (templateFieldId != null) {
                        // Notify listeners of the calculated value
                        val formFieldUpdate = FormFieldUpdate(templateFieldId, responseValue.value!!, formField)
                        // If the factory supplied no bus, results are dropped silently.
                        eventBus?.post(FormFieldCalculationCompleteEvent(formFieldUpdate))
                    }
                }
            }

            // Failure is only logged, without the exception, and no events are posted.
            override fun onFailure(error: Exception) {
                Logger.w(TAG, "Error while performing calculation: " + task.toLogString())
            }
        })
    }

    private fun getFormHeaders(): List<FormField>? {
        return formHeaders
    }

    fun setFormEditable(isEditable: Boolean) {
        isFormEditable = isEditable
    }

    fun setTaskScreenUrl(taskScreenUrl: String?) {
        this.taskScreenUrl = taskScreenUrl
    }

    fun setTask(task: Task) {
        this.task = task
    }

}

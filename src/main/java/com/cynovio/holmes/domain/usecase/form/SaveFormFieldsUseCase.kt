/*
 * Saves the edited fields of a form section after recomputing the values that depend on them.
 * executeUseCase collects the dirty fields and widens them to every field of the form they belong
 * to. If a NUMBER or CALCULATION field changed, it recalculates the CALCULATION fields. It then
 * clears ref data selections that no longer match or whose parent lost its selection, and saves
 * only the fields still dirty. A TaskQueue entry keyed by a new correlation id is pushed before
 * this work and popped on success, on save failure or on a thrown exception. The section and the
 * saved fields are marked clean only after the data source reports success.
 */
package com.cynovio.holmes.domain.usecase.form

import com.cynovio.holmes.commons.data.source.LoadDataCallback
import com.cynovio.holmes.commons.logs.DurationCalculator
import com.cynovio.holmes.commons.logs.Logger
import com.cynovio.holmes.commons.usecase.UseCase
import com.cynovio.holmes.commons.usecase.UseCaseRequest
import com.cynovio.holmes.commons.usecase.UseCaseResponse
import com.cynovio.holmes.data.source.FieldDataSource
import com.cynovio.holmes.data.source.TaskDetailSessionDataSource
import com.cynovio.holmes.domain.model.FormFieldDomain
import com.cynovio.holmes.domain.usecase.TaskQueue
import com.cynovio.holmes.model.FieldType
import com.cynovio.holmes.model.repo.FormField
import com.cynovio.holmes.presentation.taskdetail.model.FormSectionModel
import com.cynovio.holmes.service.CalculationManager
import java.util.UUID

/*
 * Save form fields that was changed. Further calculation steps are performed
 * before fields are saved. FormField that was changed and those depend on on
 * this fields are dirty.
 * 1. If any of the changed form fields is of type NUMBER or CALCULATION,
 *    calculation fields are recalculated.
 * 2. If a ref data field has a value that does not match its ref data value,
 *    the value and the ref data value are cleared.
 *
 */
class SaveFormFieldsUseCase(private val taskDetailSessionDataSource: TaskDetailSessionDataSource,
                            private val calculationManager: CalculationManager,
                            private val fieldDataSource: FieldDataSource) :
    UseCase<UseCaseRequest<SaveFormFieldsUseCase.Request>,
            UseCaseResponse<FormSectionModel>>() {

    companion object {
        private const val TAG = "SaveFormFieldsUseCase"
    }

    override fun executeUseCase(requestValues: UseCaseRequest<Request>) {
        val formSectionModel = requestValues.requestValue.formSectionModel
        // A null field list gives an empty list, and only fields flagged dirty count as changed.
        val changedFormFields = formSectionModel.formFields?.asSequence()?.filter { it.isDirty }?.toList() ?: emptyList()
        // A dirty section with no dirty fields still goes on; getAllFormFields then returns an
        // empty list, so an empty list is passed to saveFields.
        if (!formSectionModel.isDirty && changedFormFields.isEmpty()) {
            Logger.d(TAG, "Nothing to save. Form is empty or unchanged.")
            // On this path the callback receives null instead of a response wrapping the section.
            useCaseCallback?.onSuccess(null)
            return
        } else {
            Logger.d(TAG, "Start saving for fields.")
        }

        val durationCalculator = DurationCalculator().start()

        val correlationId = UUID.randomUUID().toString()
        // Each exit after this point pops this id, so the queue entry is released whether the save
        // succeeds, fails or throws.
        TaskQueue.pushTask(correlationId, formSectionModel.mobileTaskId)
        // This is set before saving, so it names this task even if the save later fails.
        taskDetailSessionDataSource.lastDirtyTaskId = formSectionModel.mobileTaskId

        try {
            val allFormFields = getAllFormFields(changedFormFields)
            val formFieldsToCalculate = arrayListOf<FormField>()
            // If the section holds a changed field with the same mobileFieldId, that instance is
            // used instead of the form's own. For example, if field 7 was edited, the section's
            // field 7 is the one that is calculated and saved.
            allFormFields.forEach { formField ->
                val changedFormField = changedFormFields.firstOrNull { it.mobileFieldId == formField.mobileFieldId }
                formFieldsToCalculate.add(changedFormField ?: formField)
            }

            val hasNumberFields = changedFormFields.any {
                it.type == FieldType.NUMBER.intValue ||
                it.type == FieldType.CALCULATION.intValue
            }
            if (hasNumberFields) {
                updateCalculationFields(formFieldsToCalculate)
            }

            updateRefDataFields(formFieldsToCalculate)
            // The saved fields are the originally changed ones plus any that the calculation or
            // ref data steps marked dirty.
            val fieldsToSave = formFieldsToCalculate.asSequence().filter { formField -> formField.isDirty }.toList()
            fieldDataSource.saveFields(fieldsToSave,
                object : LoadDataCallback<List<FormField>> {
                    override fun onSuccess(data: List<FormField>?) {
                        // Only the fields returned by the data source are reset, and none are
                        // reset if it returns null.
                        data?.forEach { it.isDirty = false }
                        formSectionModel.isDirty = false
                        TaskQueue.popTask(correlationId)
                        Logger.d("PerformanceLogger", TAG + ".executeUseCase: " + durationCalculator.end().formattedTime)
                        useCaseCallback?.onSuccess(UseCaseResponse(formSectionModel))
                    }

                    override fun onFailure(e: Exception) {
                        TaskQueue.popTask(correlationId)
                        useCaseCallback?.onFailure(e)
                    }
                })
        } catch (e: Exception) {
            // This catches exceptions thrown while calculating, clearing or starting the save, so
            // the queue entry is still released.
            TaskQueue.popTask(correlationId)
            useCaseCallback?.onFailure(e)
        }
    }

    private fun getAllFormFields(changedFormFields: List<FormField>): List<FormField> {
        // All fields of the form the first changed form field belongs to.
        val firstFormField = changedFormFields.firstOrNull()
        // If nothing changed or the first changed field has no form, the result is an empty list.
        return firstFormField?.form?.fields?.toList() ?: emptyList()
    }

    private fun updateCalculationFields(formFields: List<FormField>) {
        val calcFormFields = ArrayList<FormFieldDomain>()
        addCalcFields(formFields, calcFormFields)
        sortCalcFields(calcFormFields)
        // The CALCULATION fields are collected and ordered before any of them is evaluated.
        performCalculation(formFields, calcFormFields)
    }

    private fun performCalculation(formFields: Collection<FormField>, calcFormFields: List<FormFieldDomain>) {
        // Every field goes through updateFieldValue before any calculation runs.
        formFields.forEach { formField ->
            calculationManager.updateFieldValue(formField)
        }
        // Calculations run in sorted order. A result that differs is written to the wrapper and to
        // the underlying field, and that field is marked dirty. An equal result leaves the field's
        // dirty flag as it was.
        for (calculationField in calcFormFields) {
            val formFieldValue = calculationManager.performCalculation(calculationField)
            if (calculationField.value != formFieldValue) {
                calculationField.value = formFieldValue
                calculationField.formField.value = formFieldValue
                calculationField.formField.isDirty = true
            }
        }
    }

    private fun addCalcFields(formFields: Collection<FormField>, calcFormFields: MutableList<FormFieldDomain>) {
        formFields.forEach { formField ->
            if (FieldType.CALCULATION.intValue == formField.type) {
                calcFormFields.add(FormFieldDomain(formField))
            }
        }
    }

    private fun sortCalcFields(calcFormFields: MutableList<FormFieldDomain>) { // Sort by weight
        // Subtracting lhs from rhs sorts by descending weight, so weights 1, 5, 3 become 5, 3, 1.
        calcFormFields.sortWith(Comparator { lhs, rhs -> rhs.formField.weight - lhs.formField.weight })
    }

    private fun updateRefDataFields(formFields: Collection<FormField>) {
        clearInvalidRefDataFields(formFields)
        // Order matters: clearInvalidRefDataFields can null a parent's refDataValue, and
        // clearUnlinkedChildFields then clears that parent's children in the same pass.
        clearUnlinkedChildFields(formFields)
    }

    private fun clearInvalidRefDataFields(formFields: Collection<FormField>) {
        formFields.forEach { formField ->
            if (formField.refData == null) {
                return@forEach
            }

            val refDataValue = formField.refDataValue
            if (refDataValue == null) {
                // Having no selected ref data value clears any typed value. The field becomes
                // dirty if there was a non-blank value to clear, and stays dirty if it already was.
                formField.isDirty = formField.isDirty || !formField.value.isNullOrBlank()
                formField.value = ""
            } else if (refDataValue.value != null && refDataValue.value != formField.value) {
                // A selected value that differs from the typed one, such as selection "A" with
                // value "B", clears the value and the whole selection.
                formField.isDirty = true
                formField.value = ""
                formField.refDataValue = null
                formField.refDataValueString = null
            }
        }
    }

    private fun clearUnlinkedChildFields(formFields: Collection<FormField>) {
        formFields.forEach { formField ->
            val refData = formField.refData
            // Only fields whose ref data names a parent template field are checked.
            if (refData?.parentTemplateFieldId == null) {
                return@forEach
            }

            val refDataValue = formField.refDataValue
            // A child with no selected value has nothing to clear.
            if (refDataValue?.value == null) {
                return@forEach
            }

            val parentTemplateFieldId = refData.parentTemplateFieldId
            // The parent is looked up only in the same field list. If it is not found, the child
            // is kept.
            val parentFormField = formFields.firstOrNull { it.templateFieldId == parentTemplateFieldId }
            if (parentFormField != null && parentFormField.refDataValue == null) {
                formField.value = ""
                formField.refDataValue = null
                formField.refDataValueString = null
                formField.isDirty = true
            }
        }
    }

    /**
     * Carries the section whose fields are to be saved.
     */
    class Request(val formSectionModel: FormSectionModel)
}

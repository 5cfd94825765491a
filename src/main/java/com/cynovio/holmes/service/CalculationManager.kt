/*
 * Singleton that keeps the variable values used by a form's calculation fields. initCalcValues
 * must run first: it records every field's current value by template field id. For each
 * calculation field with an equation, it builds a FormFieldReference seeded with the values its
 * equation refers to. It also registers those referenced ids in templateFieldIds. updateFieldValue
 * pushes a new value for a registered id to every stored reference. performCalculation evaluates a
 * field's equation against its reference's variables and pushes the result back, so calculations
 * that use that field see the new value. The shown code only adds to both collections and never
 * clears them.
 */
package com.cynovio.holmes.service

import android.text.TextUtils
import com.cynovio.holmes.R
import com.cynovio.holmes.commons.broadcast.event.EventBusFactory
import com.cynovio.holmes.commons.extensions.exception.messageOrClassname
import com.cynovio.holmes.commons.logs.DurationCalculator
import com.cynovio.holmes.commons.logs.Logger
import com.cynovio.holmes.commons.util.collection.CollectionUtil
import com.cynovio.holmes.commons.util.collection.Transformer
import com.cynovio.holmes.domain.model.FormFieldDomain
import com.cynovio.holmes.model.FieldType
import com.cynovio.holmes.model.FormFieldReference
import com.cynovio.holmes.model.RoundingType
import com.cynovio.holmes.model.repo.FormField
import com.cynovio.holmes.presentation.LocationAwareApplication
import com.cynovio.holmes.util.CalculationItem
import com.cynovio.holmes.util.CalculationUtil
import com.google.common.eventbus.EventBus
import java.math.BigDecimal

class CalculationManager private constructor() {
    private val eventBus: EventBus
    /**
     * Every template field id that appears in at least one equation; updateFieldValue only acts on
     * ids in this set.
     */
    private var templateFieldIds: MutableSet<String> = HashSet()
    /**
     * Maps a calculation field's own template field id to the references that hold the variable
     * values for its equation.
     */
    private var formFieldReferenceHelperMap: MutableMap<String, FormFieldReference> = HashMap()

    init {
        eventBus = EventBusFactory.getInstance().eventBus
    }

    fun initCalcValues(formFields: List<FormFieldDomain>) {
        val durationCalculator = DurationCalculator().start()
        val fieldValuesMap = HashMap<String, String?>()
        val calcFormFields = ArrayList<FormField>()
        formFields.forEach {
            // Fields with a null or empty template field id are skipped. If two fields share an
            // id, the later field's value wins in the map.
            if (it.formField.templateFieldId != null && !TextUtils.isEmpty(it.formField.templateFieldId)) {
                fieldValuesMap[it.formField.templateFieldId!!] = it.formField.value
            }
            if (it.formField.type == FieldType.CALCULATION.intValue) {
                calcFormFields.add(it.formField)
            }
        }
       // Wraps each calculation FormField back into a FormFieldDomain, so that the private
       // overload can read its equation.
       initCalcValues(CollectionUtil.transform(calcFormFields, object : Transformer<FormFieldDomain, FormField> {
           override fun transform(objectToTransform: FormField): FormFieldDomain {
               return FormFieldDomain(objectToTransform)
           }
       }), fieldValuesMap)
        Logger.d("PerformanceLogger", (TAG + ".initCalcValues: "
                + durationCalculator.end().formattedTime.toString()))
    }

    fun updateFieldValue(formField: FormField): Boolean {
        // Only calculation fields without an id are logged. Other fields with a null id still
        // return false through the next overload.
        if (formField.templateFieldId == null && formField.type == FieldType.CALCULATION.intValue) {
            Logger.w(TAG, "No template field for field ([label|id]) ["
                    + formField.label + "|" + formField.id + "]")
            return false
        }
        return updateFieldValue(formField.templateFieldId, formField.value)
    }

    fun updateFieldValue(templateFieldId: String?, value: String?): Boolean {
        if (templateFieldId == null) {
            return false
        }
        // Matches only when the given id is one of the stored ids.
        val found = templateFieldIds.contains(templateFieldId)
        // Every stored reference gets the call, not just those whose equation uses this id; what a
        // reference does with an id it does not hold is up to FormFieldReference.
        if (found) {
            for (fieldReference in formFieldReferenceHelperMap.values) {
                fieldReference.updateFieldValue(templateFieldId, value)
            }
            return true
        }
        return false
    }

    fun getVariables(templateFieldId: String?): Map<String, BigDecimal> {
         // An unknown or null id yields an empty map.
         return formFieldReferenceHelperMap[templateFieldId]?.getVariables() ?: emptyMap()
    }

    fun performCalculation(formFieldDomain: FormFieldDomain): String {
        val formField = formFieldDomain.formField
        var result: String //error message if exception.
        try {
            val calculationItem = CalculationItem.Builder().formula(formFieldDomain.equation)
                    .decimalPlaces(formField.decimalPlaces)
                    .roundingMode(RoundingType.getMode(formField.rounding)).build()
            result = CalculationUtil.performCalculation(LocationAwareApplication.context,
                    calculationItem, getVariables(formField.templateFieldId))
        } catch (e: Exception) {
            Logger.e(TAG, "Unable to perform calculation: " + e.messageOrClassname(), e)
            // Any failure in building or evaluating the calculation turns the result into the
            // localized error text. That text is then passed on below in the same way as a
            // computed value.
            result = LocationAwareApplication.context.getString(R.string.error_calculation_invalid)
        }

        // Writing the result back lets calculations that reference this field pick it up.
        // updateFieldValue ignores the write unless the id appears in some equation.
        if (!TextUtils.isEmpty(formField.templateFieldId)) {
            updateFieldValue(formField.templateFieldId, result)
        }
        return result
    }

    private fun initCalcValues(calcFormFields: List<FormFieldDomain>, fieldValuesMap: Map<String, String?>) {
        for (field in calcFormFields) {
            // Fields with an empty equation get no reference, and the ids they hold are not
            // registered.
            if (!TextUtils.isEmpty(field.equation)) {
                val fieldReference = FormFieldReference()
                for (templateFieldId in field.getTemplateFieldIds()) {
                    //0 For any blank calculation item
                    val value = if (!TextUtils.isEmpty(fieldValuesMap[templateFieldId])) fieldValuesMap[templateFieldId] else "0"
                    fieldReference.updateFieldValue(templateFieldId, value)
                }
                // Without its own id, the field's reference is not stored, yet its referenced ids
                // are still registered on the next step.
                if (field.formField.templateFieldId != null) {
                    formFieldReferenceHelperMap.put(field.formField.templateFieldId!!, fieldReference)
                }
                templateFieldIds.addAll(field.getTemplateFieldIds())
            }
        }
    }

    companion object {
        private val TAG = CalculationManager::class.java.simpleName
        /**
         * Created once, when the companion object is initialised, and shared by every caller.
         */
        val instance = CalculationManager()
    }
}

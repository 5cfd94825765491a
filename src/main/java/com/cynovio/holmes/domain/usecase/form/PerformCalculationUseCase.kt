/*
 * Recomputes each form field through the CalculationManager, heaviest weight first. It writes any
 * changed result to both the domain field and its underlying FormField, and marks that FormField
 * dirty. It times the whole pass, logs the duration under a performance tag and returns the sorted
 * list, whose elements are the same field objects as the request's.
 */
package com.cynovio.holmes.domain.usecase.form

import com.cynovio.holmes.commons.logs.DurationCalculator
import com.cynovio.holmes.commons.logs.Logger
import com.cynovio.holmes.commons.usecase.UseCase
import com.cynovio.holmes.commons.usecase.UseCaseRequest
import com.cynovio.holmes.commons.usecase.UseCaseResponse
import com.cynovio.holmes.domain.model.FormFieldDomain
import com.cynovio.holmes.service.CalculationManager

class PerformCalculationUseCase constructor(private val calculationManager: CalculationManager) : UseCase<UseCaseRequest<*>, UseCaseResponse<*>>() {

    companion object {
        private val TAG = "PerformCalculationUseCase"
    }

    override fun executeUseCase(requestValues: UseCaseRequest<*>) {
        val time = DurationCalculator().start()

        // Sorted copy, heaviest fields first; the request's list stays untouched
        val list = ArrayList(requestValues.requestValue as Collection<FormFieldDomain>).sortedByDescending { it.formField.weight }

        for (field in list) {
            val fieldValue = calculationManager.performCalculation(field)
            // Fields whose calculated value equals the current one are left unchanged and are not
            // marked dirty.
            if (field.value != fieldValue) {
                field.value = fieldValue
                field.formField.value = fieldValue
                field.formField.isDirty = true
            }
        }
        val duration = time.end()

        Logger.d("PerformanceLogger", "$TAG.executeUseCase: ${duration.formattedTime}")

        useCaseCallback?.onSuccess(UseCaseResponse(list))
    }
}

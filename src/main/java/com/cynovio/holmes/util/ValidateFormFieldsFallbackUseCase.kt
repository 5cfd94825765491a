/*
 * Stands in for the form validation use case: every execution reports a failure and never produces
 * a validation result.
 */
package com.cynovio.holmes.util

import com.cynovio.holmes.commons.usecase.UseCase
import com.cynovio.holmes.commons.usecase.UseCaseRequest
import com.cynovio.holmes.commons.usecase.UseCaseResponse
import com.cynovio.holmes.domain.usecase.form.ValidateFormFieldsUseCase
import com.cynovio.holmes.model.TaskValidationResult

internal class ValidateFormFieldsFallbackUseCase constructor() : UseCase<UseCaseRequest<ValidateFormFieldsUseCase.Request>, UseCaseResponse<TaskValidationResult>>() {

    override fun executeUseCase(requestValues: UseCaseRequest<ValidateFormFieldsUseCase.Request>) {
        // The safe call means nothing is reported when no callback is set.
        this.useCaseCallback?.onFailure(Exception("ValidateFormFieldsUseCase creation failed, taskDataSource is null"))
    }
}

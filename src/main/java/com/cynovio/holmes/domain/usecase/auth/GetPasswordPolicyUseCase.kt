/*
 * Fetches the password policy by passing the use case itself as the data source's callback, so its
 * own onSuccess and onFailure forward the outcome to useCaseCallback.
 */
package com.cynovio.holmes.domain.usecase.auth

import com.cynovio.holmes.commons.data.source.LoadDataCallback
import com.cynovio.holmes.commons.usecase.UseCaseNoPayload
import com.cynovio.holmes.commons.usecase.UseCaseRequest
import com.cynovio.holmes.commons.usecase.UseCaseResponse
import com.cynovio.holmes.data.source.PasswordPolicyDataSource
import com.cynovio.holmes.model.view.AuthSetup

/**
 * Retrieves the password policy
 */
class GetPasswordPolicyUseCase(private val passwordPolicyDataSource: PasswordPolicyDataSource)
    : UseCaseNoPayload<UseCaseRequest<*>, UseCaseResponse<AuthSetup>>(),
        LoadDataCallback<AuthSetup> {
    override fun executeUseCase() {
        passwordPolicyDataSource.getPasswordPolicy(this)
    }

    override fun onSuccess(data: AuthSetup?) {
        // A successful call that returns no AuthSetup is still reported as a failure.
        if (data != null) {
            useCaseCallback?.onSuccess(UseCaseResponse(data))
        } else {
            useCaseCallback?.onFailure(Exception("Error retrieving password policy"))
        }
    }

    override fun onFailure(e: Exception) {
        useCaseCallback?.onFailure(e)
    }
}

/*
 * Asks the license service to send a one-time password and keeps the returned request id for the
 * later OTP check. The request fields are checked before the call. A null or blank request id in
 * the response becomes a failure, and any service failure is passed through unchanged.
 */
package com.cynovio.mpower.domain.usecase

import com.cynovio.holmes.commons.data.source.LoadDataCallback
import com.cynovio.holmes.commons.usecase.UseCase
import com.cynovio.holmes.commons.usecase.UseCaseRequest
import com.cynovio.holmes.commons.usecase.UseCaseResponse
import com.cynovio.holmes.data.source.SessionValuesDataSource
import com.cynovio.mpower.data.api.model.MobileNumberModel
import com.cynovio.mpower.data.api.model.RequestIdModel
import com.cynovio.mpower.data.api.web.LicenseService

class RequestOTPUseCase(
    private val licenseService: LicenseService,
    private val sessionValuesDataSource: SessionValuesDataSource
) : UseCase<UseCaseRequest<MobileNumberModel>, UseCaseResponse<RequestIdModel>>() {

    companion object {
        internal val TAG = "RequestOTPUseCase"
    }

    override fun executeUseCase(requestValues: UseCaseRequest<MobileNumberModel>) {
        val requestOtpModel = requestValues.requestValue

        if (hasMissingRequiredRequestFields(requestOtpModel)) {
            useCaseCallback?.onFailure(Exception("user key, client id or client secret is blank or empty."))
            return
        }

        licenseService.requestOTP(requestOtpModel, object : LoadDataCallback<RequestIdModel> {
            override fun onSuccess(data: RequestIdModel?) {
                if (data == null || data.requestId.isNullOrBlank()) {
                    useCaseCallback?.onFailure(Exception("Request id is blank or empty."))
                } else {
                    // save data to local persistence.
                    sessionValuesDataSource.otpRequestId = data.requestId

                    useCaseCallback?.onSuccess(UseCaseResponse(data))
                }
            }

            override fun onFailure(e: Exception) {
                useCaseCallback?.onFailure(e)
            }

        })
    }

    /**
     * Only the user key, client id and client secret are checked, and whitespace-only values count
     * as missing.
     */
    private fun hasMissingRequiredRequestFields(authModel: MobileNumberModel) =
        authModel.userKey.isNullOrBlank() || authModel.clientId.isNullOrBlank() || authModel.clientSecret.isNullOrBlank()
}

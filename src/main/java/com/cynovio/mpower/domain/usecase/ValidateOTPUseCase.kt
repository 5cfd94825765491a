/*
 * Completes OTP registration by sending the OTP, its request id and the client credentials to the
 * license service. On a complete response it stores the tenant url, tenant key and device id for
 * later use. executeUseCase rejects incomplete requests before any call is made. The callback
 * rejects responses missing the device id, tenant key or tenant url, so the !! assertions in the
 * success branch cannot throw. Service failures are passed through unchanged.
 */
package com.cynovio.mpower.domain.usecase

import com.cynovio.holmes.commons.data.source.LoadDataCallback
import com.cynovio.holmes.commons.logs.Logger
import com.cynovio.holmes.commons.usecase.UseCase
import com.cynovio.holmes.commons.usecase.UseCaseRequest
import com.cynovio.holmes.commons.usecase.UseCaseResponse
import com.cynovio.holmes.data.source.SessionValuesDataSource
import com.cynovio.holmes.util.NetworkUtil
import com.cynovio.mpower.data.api.model.AuthTenantModel
import com.cynovio.mpower.data.api.model.OTPRegistrationModel
import com.cynovio.mpower.data.api.web.LicenseService

class ValidateOTPUseCase(
    private val licenseService: LicenseService,
    private val sessionValuesDataSource: SessionValuesDataSource
) : UseCase<UseCaseRequest<OTPRegistrationModel>, UseCaseResponse<AuthTenantModel>>() {

    override fun executeUseCase(requestValues: UseCaseRequest<OTPRegistrationModel>) {
        val requestOtpModel = requestValues.requestValue

        if (hasMissingRequiredRequestFields(requestOtpModel)) {
            useCaseCallback?.onFailure(Exception("OTP or OTP request id or User key, Client id, or Client secret is null or blank."))
            return
        }

        licenseService.validateOTP(requestOtpModel, object : LoadDataCallback<AuthTenantModel> {
            override fun onSuccess(data: AuthTenantModel?) {
                if (data == null || hasMissingRequiredResponseFields(data)) {
                    useCaseCallback?.onFailure(Exception("Device id or Tenant key or Tenant url from response is null or blank."))
                } else {
                    // clean the tenant url
                    val cleanedBaseUrl = NetworkUtil.cleanBaseUrl(data.tenantUrl!!)

                    // save data to local persistence.
                    sessionValuesDataSource.baseUrl = cleanedBaseUrl
                    // AuthenticationUseCase clears this device id when the service reports the
                    // device unregistered, and this flow is where it gets set again.
                    sessionValuesDataSource.deviceId = data.deviceId!!
                    sessionValuesDataSource.tenantKey = data.tenantKey

                    // When successfully registered set device information for log reports
                    Logger.setDeviceInfo("device_id", data.deviceId!!)
                    Logger.setDeviceInfo("tenant_url", cleanedBaseUrl)
                    Logger.setDeviceInfo("tenant_key", data.tenantKey!!)

                    // Unlike authentication, which updates log device info only when a value has
                    // changed, this flow sets it on every successful registration.
                    useCaseCallback?.onSuccess(UseCaseResponse(data))
                }
            }

            override fun onFailure(e: Exception) {
                useCaseCallback?.onFailure(e)
            }

        })
    }

    /**
     * All five fields must be non-blank. The otpRequestId is taken from the request model, not
     * read from the value RequestOTPUseCase stored in session storage.
     */
    private fun hasMissingRequiredRequestFields(otpRegistrationModel: OTPRegistrationModel) =
        otpRegistrationModel.otp.isNullOrBlank() ||
                otpRegistrationModel.otpRequestId.isNullOrBlank() ||
                otpRegistrationModel.userKey.isNullOrBlank() ||
                otpRegistrationModel.clientId.isNullOrBlank() ||
                otpRegistrationModel.clientSecret.isNullOrBlank()

    private fun hasMissingRequiredResponseFields(otpRegistrationModel: AuthTenantModel) =
        otpRegistrationModel.deviceId.isNullOrBlank() ||
                otpRegistrationModel.tenantKey.isNullOrBlank() ||
                otpRegistrationModel.tenantUrl.isNullOrBlank()

}

/*
 * Authenticates a registered device against the license service and records which tenant it
 * belongs to. executeUseCase checks the request fields, then calls licenseService.authenticate.
 * The anonymous callback validates the response, stores the cleaned tenant url and key in
 * sessionPreferences, and forwards the outcome to useCaseCallback. Log device info is updated only
 * when either stored value changes. A failure saying the device is unregistered clears the stored
 * device id, which ValidateOTPUseCase sets again on a later registration.
 */
package com.cynovio.mpower.domain.usecase

import com.cynovio.holmes.commons.data.source.LoadDataCallback
import com.cynovio.holmes.commons.data.source.remote.NetworkException
import com.cynovio.holmes.commons.logs.Logger
import com.cynovio.holmes.commons.usecase.UseCase
import com.cynovio.holmes.commons.usecase.UseCaseRequest
import com.cynovio.holmes.commons.usecase.UseCaseResponse
import com.cynovio.holmes.data.source.SessionValuesDataSource
import com.cynovio.holmes.util.NetworkUtil
import com.cynovio.mpower.data.api.model.AuthModel
import com.cynovio.mpower.data.api.model.AuthenticateResponseModel
import com.cynovio.mpower.data.api.web.LicenseService

class AuthenticationUseCase(
    private val licenseService: LicenseService,
    private val sessionPreferences: SessionValuesDataSource
) : UseCase<UseCaseRequest<AuthModel>, UseCaseResponse<AuthenticateResponseModel>>() {

    companion object {
        private val TAG = "AuthenticationUseCase"
    }

    /**
     * When a required request field is null or blank, this reports the failure at once and makes
     * no network call; otherwise the result arrives later through the service callback.
     */
    override fun executeUseCase(requestValues: UseCaseRequest<AuthModel>) {
        val authModel = requestValues.requestValue

        if (hasMissingRequiredRequestFields(authModel)) {
            useCaseCallback?.onFailure(Exception("Device id, client id, client secret is null or blank."))
            return
        }

        licenseService.authenticate(authModel, object : LoadDataCallback<AuthenticateResponseModel> {
            override fun onSuccess(data: AuthenticateResponseModel?) {
                if (data == null || hasMissingRequiredResponseFields(data)) {
                    useCaseCallback?.onFailure(Exception("Tenant url or tenant key is empty."))
                } else {
                    // clean the tenant url
                    val cleanedBaseUrl = NetworkUtil.cleanBaseUrl(data.tenantUrl!!)
                    // tenantKey is non-blank here because hasMissingRequiredResponseFields already
                    // rejected a null or blank key, so the !! below cannot throw.
                    val tenantKey = data.tenantKey

                    // If the new tenant key and url is different from stored values then update device information.
                    if (sessionPreferences.baseUrl != cleanedBaseUrl
                        || sessionPreferences.tenantKey != tenantKey
                    ) {
                        Logger.i(TAG, "Tenant key or url updated since last login.")
                        Logger.setDeviceInfo("tenant_url", cleanedBaseUrl)
                        Logger.setDeviceInfo("tenant_key", tenantKey!!)
                    }

                    // Store final response in local persistence.
                    sessionPreferences.baseUrl = cleanedBaseUrl
                    // These writes come after the comparison above, so that comparison sees the
                    // values stored by the previous login.
                    sessionPreferences.tenantKey = tenantKey

                    useCaseCallback?.onSuccess(UseCaseResponse(data))
                }
            }

            // A NetworkException with status 400, or with 404 and a content type containing json,
            // clears the device id and is reported as a failure. Every other failure, for example
            // a 404 with text/html, is reported as a success carrying null, so callers must handle
            // a null response.
            override fun onFailure(e: Exception) {
                if (e is NetworkException && isUnregistered(e)) {
                    Logger.w(TAG, "User no longer registered.", e)
                    sessionPreferences.deviceId = null
                    useCaseCallback?.onFailure(e)
                } else {
                    useCaseCallback?.onSuccess(null)
                }
            }
        })
    }

    // A 400, or a 404 with a JSON body, means the device is no longer registered.
    private fun isUnregistered(e: NetworkException) = e.httpResponseCode == 400 ||
            (e.httpResponseCode == 404 && e.contentType?.contains("json") == true)

    /**
     * Whitespace-only values count as missing, so a clientSecret of "  " fails the check.
     */
    private fun hasMissingRequiredRequestFields(authModel: AuthModel) =
        authModel.deviceId.isNullOrBlank() || authModel.clientId.isNullOrBlank() || authModel.clientSecret.isNullOrBlank()

    private fun hasMissingRequiredResponseFields(authModel: AuthenticateResponseModel) =
        authModel.tenantKey.isNullOrBlank() || authModel.tenantUrl.isNullOrBlank()
}

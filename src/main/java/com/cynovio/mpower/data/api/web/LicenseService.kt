package com.cynovio.mpower.data.api.web

import com.cynovio.holmes.commons.data.source.LoadDataCallback
import com.cynovio.mpower.data.api.model.AuthModel
import com.cynovio.mpower.data.api.model.AuthTenantModel
import com.cynovio.mpower.data.api.model.AuthenticateResponseModel
import com.cynovio.mpower.data.api.model.MobileNumberModel
import com.cynovio.mpower.data.api.model.OTPRegistrationModel
import com.cynovio.mpower.data.api.model.RequestIdModel

/**
 * Results and failures, including a missing auth URL, arrive only through the LoadDataCallback. No
 * method returns a value.
 */
interface LicenseService {

    /**
     * Requests an OTP code.
     * @param model: The request OTP model.
     * @param loadDataCallback: The callback to invoke when the call is complete.
     */
    fun requestOTP(model: MobileNumberModel, loadDataCallback: LoadDataCallback<RequestIdModel>)

    /**
     * Validates the OTP.
     * @param model: The OTP.
     * @param loadDataCallback: The callback to invoke when the call is complete.
     */
    fun validateOTP(model: OTPRegistrationModel, loadDataCallback: LoadDataCallback<AuthTenantModel>)

    /**
     * Authenticates the tenant.
     * @param model: The request auth model.
     * @param loadDataCallback: The callback to invoke when the call is complete.
     */
    fun authenticate(model: AuthModel, loadDataCallback: LoadDataCallback<AuthenticateResponseModel>)
}

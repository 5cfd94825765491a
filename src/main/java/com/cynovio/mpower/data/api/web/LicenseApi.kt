/*
 * Retrofit interface for the three license auth endpoints; each method returns an unexecuted Call
 * with the given model as body, and paths resolve under a base URL ending in API_PREFIX.
 */
package com.cynovio.mpower.data.api.web

import com.cynovio.mpower.data.api.model.AuthModel
import com.cynovio.mpower.data.api.model.AuthTenantModel
import com.cynovio.mpower.data.api.model.AuthenticateResponseModel
import com.cynovio.mpower.data.api.model.MobileNumberModel
import com.cynovio.mpower.data.api.model.OTPRegistrationModel
import com.cynovio.mpower.data.api.model.RequestIdModel
import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.POST
import retrofit2.http.PUT

/**
 * This class contains all the authentication api calls that rest of the application will consume.
 */
interface LicenseApi {

    @POST("auth/otp")
    fun requestOTP(@Body registrationModel: MobileNumberModel): Call<RequestIdModel>

    @POST("auth")
    fun validateOTP(@Body otp: OTPRegistrationModel): Call<AuthTenantModel>

    /**
     * Same path as validateOTP, told apart by PUT instead of POST.
     */
    @PUT("auth")
    fun authenticate(@Body authModel: AuthModel): Call<AuthenticateResponseModel>

    companion object {

        val ERROR_INVALID_TOKEN = 1001
        val ERROR_NOT_REGISTERED = 1002
        val ERROR_OTP_REQUEST_EXPIRED = 2003
        val ERROR_INVALID_OTP = 2002
        val ERROR_UNREGISTERED_OR_DEACTIVATED = 2001
        val ERROR_UNKNOWN_ERROR = 3001

        // Appended to authUrl to form the base URL; the trailing slash makes "auth/otp" resolve to
        // authUrl + "/api/auth/otp".
        val API_PREFIX = "/api/"
    }
}

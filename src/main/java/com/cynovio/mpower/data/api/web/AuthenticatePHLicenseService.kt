/*
 * Sends the three license auth requests: OTP request, OTP validation and tenant authentication.
 * Each public method builds a fresh LicenseApi, enqueues its call with a RetrofitCallback wrapping
 * the caller's LoadDataCallback, then registers the call with requestManager as in flight. When
 * authUrl is blank, the callback gets a failure and no request is made. Retrofit delivers results
 * on the given executor, and one instance is shared through getInstance.
 */
package com.cynovio.mpower.data.api.web

import com.cynovio.holmes.api.OkHttClientFactory
import com.cynovio.holmes.api.OkHttpNetworkRequestLogger
import com.cynovio.holmes.api.request.PersistentCookieJar
import com.cynovio.holmes.commons.data.source.LoadDataCallback
import com.cynovio.holmes.commons.data.source.remote.RequestManager
import com.cynovio.holmes.commons.data.source.remote.RetrofitCallback
import com.cynovio.holmes.data.source.RemoteConfigDataSource
import com.cynovio.mpower.data.api.model.AuthModel
import com.cynovio.mpower.data.api.model.AuthTenantModel
import com.cynovio.mpower.data.api.model.AuthenticateResponseModel
import com.cynovio.mpower.data.api.model.MobileNumberModel
import com.cynovio.mpower.data.api.model.OTPRegistrationModel
import com.cynovio.mpower.data.api.model.RequestIdModel
import okhttp3.Interceptor
import retrofit2.Call
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import java.util.concurrent.Executor

class AuthenticatePHLicenseService private constructor(private val executor: Executor,
                                   private val requestManager: RequestManager<Call<*>>,
                                   private val remoteConfigDataSource: RemoteConfigDataSource) : LicenseService {
    private val networkLogger = OkHttpNetworkRequestLogger()

    override fun requestOTP(model: MobileNumberModel, loadDataCallback: LoadDataCallback<RequestIdModel>) {
        // Only requestOTP clears the PersistentCookieJar before its request; the other two calls
        // keep whatever cookies it holds.
        PersistentCookieJar.instance.clearCookies()
        // A null service means noAuthUrl has already reported the failure, so the let block is
        // skipped and nothing is enqueued.
        createLicenseApiService(executor, loadDataCallback)?.requestOTP(model)?.let {
            it.enqueue(RetrofitCallback(requestManager, loadDataCallback))
            // The call is registered only after it is enqueued, so requestManager sees every
            // started call.
            addToInFlightCalls(it)
        }
    }

    override fun validateOTP(model: OTPRegistrationModel, loadDataCallback: LoadDataCallback<AuthTenantModel>) {
        createLicenseApiService(executor, loadDataCallback)?.validateOTP(model)?.let {
            it.enqueue(RetrofitCallback(requestManager, loadDataCallback))
            addToInFlightCalls(it)
        }
    }

    override fun authenticate(model: AuthModel, loadDataCallback: LoadDataCallback<AuthenticateResponseModel>) {
        createLicenseApiService(executor, loadDataCallback)?.authenticate(model)?.let {
            it.enqueue(RetrofitCallback(requestManager, loadDataCallback))
            addToInFlightCalls(it)
        }
    }


    private fun addToInFlightCalls(call: Call<*>) {
        requestManager.addInFlightRequest(call)
    }

    /**
     * Creates the license api service, or returns null when no auth URL is configured.
     * @param executor the executor to use calls on.
     * @param loadDataCallback notified of the failure when no auth URL is configured.
     *
     * @return the license api service
     */
    private fun <T> createLicenseApiService(executor: Executor, loadDataCallback: LoadDataCallback<T>? = null): LicenseApi? {
        // Returning Nothing? lets this fit as a when branch typed LicenseApi?; with a null
        // callback the failure is silently dropped.
        fun noAuthUrl(): Nothing? {
            loadDataCallback?.onFailure(Exception("No auth URL."))
            return null
        }
        return when {
            // isBlank treats both an empty and a whitespace-only authUrl as missing.
            remoteConfigDataSource.authUrl.isBlank() -> noAuthUrl()
            else -> {
                // authUrl is read again on every call, so a changed remote config applies to the
                // next request without rebuilding this service.
                val interceptors = mutableListOf<Interceptor>(networkLogger)
                /**
                 * Auth apis do not require the authentication header.
                 */
                Retrofit.Builder()
                        .baseUrl(remoteConfigDataSource.authUrl + LicenseApi.API_PREFIX)
                        .addConverterFactory(GsonConverterFactory.create())
                        .callbackExecutor(executor)
                        .client(OkHttClientFactory.getInstance(remoteConfigDataSource).getOkHttpClient(
                                OkHttClientFactory.RequestType.UNAUTHORIZED_REQUEST))
                        .build()
                        .create(LicenseApi::class.java)
            }
        }
    }

    companion object {

        private val tag = "AuthenticatePHLicenseService"
        internal val TAG: String
            get() = tag

        /**
         * Holds the first instance created; the constructor is private, so getInstance is the only
         * way to obtain one.
         */
        private var INSTANCE: LicenseService? = null

        /**
         * Creates the instance on the first call only; later calls return it unchanged and ignore
         * their arguments.
         */
        fun getInstance(executor: Executor, requestManager: RequestManager<Call<*>>, remoteConfigDataSource: RemoteConfigDataSource): LicenseService {
            if (INSTANCE == null) {
                INSTANCE = AuthenticatePHLicenseService(executor, requestManager, remoteConfigDataSource)
            }
            return INSTANCE!!
        }
    }
}

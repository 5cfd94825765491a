/*
 * Builds the authentication, OTP and logout use cases and their data sources on demand, taking
 * shared pieces such as the web service, session values and callback executor from InjectionCore.
 * The OTP and authentication use cases all go through provideAuthService, which builds a fresh
 * remote config repository on every call. The object keeps no fields of its own, so nothing is
 * cached here between calls.
 */
package com.cynovio.mpower.util

import android.content.Context

import com.cynovio.holmes.commons.data.source.remote.RetrofitRequestManager
import com.cynovio.holmes.commons.usecase.UseCaseHandler
import com.cynovio.holmes.dao.ormlite.OrmLiteDaoFactory
import com.cynovio.holmes.dao.ormlite.auth.AuthOrmLiteDaoFactory
import com.cynovio.holmes.data.source.PasswordPolicyDataSource
import com.cynovio.holmes.data.source.PasswordPolicyRepository
import com.cynovio.holmes.data.source.RemoteConfigDataSource
import com.cynovio.holmes.data.source.RemoteConfigRepository
import com.cynovio.holmes.data.source.local.PasswordPolicyLocalDataSource
import com.cynovio.holmes.data.source.remote.FirebaseRemoteConfigDataSource
import com.cynovio.holmes.data.source.remote.PasswordPolicyRemoteDataSource
import com.cynovio.holmes.domain.usecase.auth.LogoutUseCase
import com.cynovio.holmes.service.TaskSaveService
import com.cynovio.holmes.util.InjectionCore
import com.cynovio.mpower.R
import com.cynovio.mpower.data.api.web.AuthenticatePHLicenseService
import com.cynovio.mpower.data.api.web.LicenseService
import com.cynovio.mpower.domain.usecase.AuthenticationUseCase
import com.cynovio.mpower.domain.usecase.RequestOTPUseCase
import com.cynovio.mpower.domain.usecase.ValidateOTPUseCase

/**
 * Injection utility for multiple parts
 */
object Injection {
    /**
     * Provide the [PasswordPolicyDataSource] class
     */
    private fun providePasswordPolicyDataSource(): PasswordPolicyDataSource =
        PasswordPolicyRepository.getInstance(
            PasswordPolicyLocalDataSource(),
            PasswordPolicyRemoteDataSource(InjectionCore.provideWebService())
        )

    /**
     * Wraps a Firebase remote config source, seeded with the remote_config_defaults XML resource,
     * in a RemoteConfigRepository; a new pair is created on each call.
     */
    fun provideRemoteConfigDataSource(): RemoteConfigDataSource {
        val remoteDataSource = FirebaseRemoteConfigDataSource(R.xml.remote_config_defaults)
        return RemoteConfigRepository(remoteDataSource)
    }

    /**
     * Gets the [UseCaseHandler] instance.
     */
    fun provideUseCaseHandler() = UseCaseHandler.instance

    /**
     * Validating, requesting and authenticating all take the same two inputs: the license service
     * from provideAuthService and the session values data source.
     */
    fun provideValidateOTPUseCase(): ValidateOTPUseCase =
        ValidateOTPUseCase(provideAuthService(), InjectionCore.provideSessionValuesDataSource())

    fun provideAuthenticationUseCase(): AuthenticationUseCase =
        AuthenticationUseCase(provideAuthService(), InjectionCore.provideSessionValuesDataSource())

    /**
     * Returns null instead of throwing when a DAO factory or task source cannot be obtained, so
     * callers must handle a missing logout use case.
     */
    fun provideLogoutUseCase(context: Context): LogoutUseCase? {
        // With no agentId in the session, let is skipped and daoFactory stays null, which forces
        // the null result below.
        val daoFactory = InjectionCore.provideSessionValuesDataSource().agentId?.let {
            OrmLiteDaoFactory.getInstance(context,
                it
            )
        }
        val authLocalFactory = AuthOrmLiteDaoFactory.getInstance(context)
        val taskDataSource = InjectionCore.provideTaskDataSource(context)
        val taskActionUpdateDetailDataSource =
            InjectionCore.provideTaskActionUpdateDetailDataSource(context)

        // Only these three nullable inputs are checked; a new TaskSaveService and the web service
        // are added only when all three are present.
        return if (daoFactory == null || taskDataSource == null || taskActionUpdateDetailDataSource == null) {
            null
        } else LogoutUseCase(
            daoFactory,
            authLocalFactory,
            TaskSaveService(),
            taskDataSource,
            taskActionUpdateDetailDataSource,
            InjectionCore.provideWebService()
        )
    }

    fun provideRequestOTPUseCase(): RequestOTPUseCase =
        RequestOTPUseCase(provideAuthService(), InjectionCore.provideSessionValuesDataSource())

    /**
     * Every use case provider above calls this, so each call hands getInstance a freshly built
     * remote config data source, a new RetrofitRequestManager and the callback executor.
     */
    fun provideAuthService(): LicenseService = AuthenticatePHLicenseService.getInstance(
        InjectionCore.provideCallbackExecutor(),
        RetrofitRequestManager(),
        provideRemoteConfigDataSource(),
    )
}

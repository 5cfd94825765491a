/*
 * Checks on a main-thread coroutine whether location access must be restricted and, if so, asks
 * the service to broadcast a logout. The check runs CheckDeviceLocationSettingsUseCase through the
 * UseCaseHandler, and any exception is logged as a warning instead of being thrown.
 */
package com.cynovio.holmes.location.service

import com.cynovio.holmes.commons.extensions.exception.stackTraceString
import com.cynovio.holmes.commons.logs.Logger
import com.cynovio.holmes.commons.usecase.UseCaseHandler
import com.cynovio.holmes.util.InjectionCore
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch

class LocationProviderChangeController constructor(
    private val useCaseHandler: UseCaseHandler = InjectionCore.provideUseCaseHandler(),
    private val locationProviderChangeService: LocationProviderChangeContract.Service
) : LocationProviderChangeContract.Controller {

    override fun checkLocationSettings() {
        // A new scope is created for each call and not kept, so this method returns at once and
        // nothing here cancels the launch.
        MainScope().launch {
            kotlin.runCatching {
                val response = useCaseHandler.executeSuspending(InjectionCore.provideCheckDeviceLocationSettingsUseCase())?.responseValue
                // A null response counts as no restriction, so logout happens only on an explicit
                // true.
                if (response?.shouldRestrictAccess == true)
                    locationProviderChangeService.broadcastLogout()
            }.onFailure {
                Logger.w(TAG, "failed to get location settings: \n ${it.stackTraceString}")
            }
        }
    }

    companion object {
        private const val TAG = "LocationProviderChangeController"
    }
}

/*
 * Starts a coroutine on the main dispatcher that runs the time-settings check through the use case
 * handler. When the result says access should be restricted, it asks the service to broadcast a
 * logout. A null response or null response value does nothing, and any thrown error is only logged
 * as a warning. Each call to checkNetworkTimeSettings creates its own MainScope, so separate calls
 * run independently and are not cancelled together.
 */
package com.cynovio.holmes.datetime.service

import com.cynovio.holmes.commons.extensions.exception.stackTraceString
import com.cynovio.holmes.commons.logs.Logger
import com.cynovio.holmes.commons.usecase.UseCaseHandler
import com.cynovio.holmes.datetime.domain.usecase.CheckDeviceTimeSettingsUseCase
import com.cynovio.holmes.datetime.domain.usecase.CheckDeviceTimeSettingsUseCaseResponse
import com.cynovio.holmes.util.InjectionCore
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch

class NetworkTimeSettingChangeController(
    private val useCaseHandler: UseCaseHandler = InjectionCore.provideUseCaseHandler(),
    private val checkNetworkTimeSettingsUseCase: CheckDeviceTimeSettingsUseCase = InjectionCore.provideCheckDeviceTimeSettingsUseCase(),
    private val networkTimeSettingChangedService: NetworkTimeSettingChangedContract.Service
) : NetworkTimeSettingChangedContract.Controller {

    override fun checkNetworkTimeSettings() {

        MainScope().launch {
            try {
                val response = useCaseHandler
                    .executeSuspending(checkNetworkTimeSettingsUseCase)

                // The nullable cast lets a missing response value skip the logout instead of
                // throwing.
                val timeSettings = response
                    ?.responseValue as CheckDeviceTimeSettingsUseCaseResponse?

                if (timeSettings != null) {
                    if (timeSettings.shouldRestrictAccess) {
                        networkTimeSettingChangedService.broadcastLogout()
                    }
                }

            } catch (t: Throwable) {
                Logger.w(TAG, "failed to get network time settings: \n ${t.stackTraceString}")
            }
        }

    }

    companion object {
        private const val TAG = "NetworkTimeSettingChangeController"
    }
}

/*
 * Works out whether access should be restricted because the device is not using network-provided
 * time while the settings require it, and reports that flag through the use case callback. Any
 * exception thrown while reading either source goes to onFailure, and no response is sent.
 */
package com.cynovio.holmes.datetime.domain.usecase

import com.cynovio.holmes.commons.usecase.UseCaseNoPayload
import com.cynovio.holmes.commons.usecase.UseCaseRequest
import com.cynovio.holmes.commons.usecase.UseCaseResponse
import com.cynovio.holmes.data.source.SettingsDataSource
import com.cynovio.holmes.presentation.DeviceEventDelegate
import com.cynovio.holmes.presentation.LocationAwareApplication
import com.cynovio.holmes.util.InjectionCore

class CheckDeviceTimeSettingsUseCase(
    private val settingsDataSource: SettingsDataSource = InjectionCore.provideSettingsDataSource(),
    private val deviceInformationProvider: DeviceEventDelegate = DeviceEventDelegate(
        LocationAwareApplication.context.applicationContext
    )
) : UseCaseNoPayload<UseCaseRequest<Unit>, UseCaseResponse<CheckDeviceTimeSettingsUseCaseResponse>>() {

    override fun executeUseCase() {
        try {

            // This is true only when both conditions hold. For example, network time off and
            // required gives true, while network time on, or not required, gives false.
            val result =
                !deviceInformationProvider.isNetworkTimeEnabled() && settingsDataSource.isNetworkTimeRequired

            val response = CheckDeviceTimeSettingsUseCaseResponse(result)

            useCaseCallback?.onSuccess(UseCaseResponse(response))
        } catch (t: Exception) {
            useCaseCallback?.onFailure(t)
        }
    }
}

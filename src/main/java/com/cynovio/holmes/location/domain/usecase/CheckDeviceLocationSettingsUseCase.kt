/*
 * Decides whether location access must be restricted by combining the device's gps flag with the
 * isGpsRequired setting, then passes the result to the use case callback; any exception goes to
 * onFailure instead.
 */
package com.cynovio.holmes.location.domain.usecase

import com.cynovio.holmes.commons.usecase.UseCaseNoPayload
import com.cynovio.holmes.commons.usecase.UseCaseRequest
import com.cynovio.holmes.commons.usecase.UseCaseResponse
import com.cynovio.holmes.data.source.SettingsDataSource
import com.cynovio.holmes.presentation.DeviceEventDelegate

class CheckDeviceLocationSettingsUseCase constructor(
    private val settingsDataSource: SettingsDataSource,
    private val deviceInformationProvider: DeviceEventDelegate
) : UseCaseNoPayload<UseCaseRequest<Void>, UseCaseResponse<CheckDeviceLocationSettingsResponse>>() {

    override fun executeUseCase() {
        try {
            // True only when gps is off and gps is required; for example, gps false with
            // isGpsRequired true gives true, and every other pair gives false.
            val restrictAccess =
                !deviceInformationProvider.gps && settingsDataSource.isGpsRequired

            useCaseCallback?.onSuccess(UseCaseResponse(CheckDeviceLocationSettingsResponse(restrictAccess)))
        } catch (exception: Exception) {
            useCaseCallback?.onFailure(exception)
        }
    }
}

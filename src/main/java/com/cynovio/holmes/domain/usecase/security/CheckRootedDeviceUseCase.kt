/*
 * Decides whether the app may run on this device: it succeeds when the settings allow rooted
 * devices, and otherwise fails with RootedDeviceException only if the device reports being rooted.
 * The settings check comes first, so when it allows rooted devices the device is never inspected.
 */
package com.cynovio.holmes.domain.usecase.security

import com.cynovio.holmes.commons.usecase.UseCaseNoPayload
import com.cynovio.holmes.commons.usecase.UseCaseRequest
import com.cynovio.holmes.commons.usecase.UseCaseResponse
import com.cynovio.holmes.data.source.SettingsDataSource
import com.cynovio.holmes.presentation.DeviceEventDelegate

class CheckRootedDeviceUseCase(val settingsDataSource: SettingsDataSource, private val deviceInformationProvider: DeviceEventDelegate) : UseCaseNoPayload<UseCaseRequest<Void>, UseCaseResponse<Void>>() {

    override fun executeUseCase() {

        if (settingsDataSource.isRootedDeviceAllowed) {
            useCaseCallback?.onSuccess()
            return
        }

        if (deviceInformationProvider.isDeviceRooted) {
            useCaseCallback?.onFailure(RootedDeviceException())
        } else {
            useCaseCallback?.onSuccess()
        }
    }
}

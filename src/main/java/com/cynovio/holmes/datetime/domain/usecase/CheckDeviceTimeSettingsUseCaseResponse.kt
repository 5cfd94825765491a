package com.cynovio.holmes.datetime.domain.usecase

/**
 * True when access must be restricted because the clock is not set from the network.
 */
class CheckDeviceTimeSettingsUseCaseResponse(val shouldRestrictAccess: Boolean)

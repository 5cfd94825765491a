package com.cynovio.holmes.location.domain.usecase

/**
 * True when access must be restricted because GPS is off while required.
 */
class CheckDeviceLocationSettingsResponse(val shouldRestrictAccess: Boolean)

/*
 * Device conditions that block access; the config presenter shows them to the user as a list.
 */
package com.cynovio.holmes.presentation.config

sealed class DeviceSettingError {
  object RootedDevice : DeviceSettingError()
  object LocationDisabled : DeviceSettingError()
  object ManualDateTime : DeviceSettingError()

  companion object {
    /**
     * Built on first access and holds both the location and the date/time error.
     */
    val manualDateTimeAndLocationDisabled: List<DeviceSettingError> by lazy {
      listOf(LocationDisabled, ManualDateTime)
    }
  }
}

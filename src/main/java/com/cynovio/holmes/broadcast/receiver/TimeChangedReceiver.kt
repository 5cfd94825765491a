/*
 * Reacts to time-change broadcasts for a logged-in session by asking a
 * NetworkTimeSettingChangeController to check the network time settings. The controller gets this
 * receiver as its service, so a needed logout comes back through broadcastLogout, which posts a
 * TIME_CHANGED LogoutEvent on the shared event bus.
 */
package com.cynovio.holmes.broadcast.receiver

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

import com.cynovio.holmes.commons.broadcast.event.EventBusFactory
import com.cynovio.holmes.data.source.local.SessionLocalDataSource
import com.cynovio.holmes.datetime.service.NetworkTimeSettingChangeController
import com.cynovio.holmes.datetime.service.NetworkTimeSettingChangedContract
import com.cynovio.holmes.presentation.LogoutEvent

class TimeChangedReceiver : BroadcastReceiver(), NetworkTimeSettingChangedContract.Service {
  private val locationProviderChangeController by lazy {
    NetworkTimeSettingChangeController(networkTimeSettingChangedService = this)
  }

  override fun onReceive(context: Context?, intent: Intent?) {
    // Returns early when no one is logged in, so the lazy controller is not even created and no
    // logout can be posted.
    if (!SessionLocalDataSource.getInstance(context).isLoggedIn) {
      return
    }
    // If time changes, check if logout is required
    locationProviderChangeController.checkNetworkTimeSettings()
  }

  override fun broadcastLogout() {
    EventBusFactory.getInstance().getEventBus()
            .post(LogoutEvent(LogoutEvent.Trigger.TIME_CHANGED))
  }
}

package com.cynovio.holmes.broadcast.receiver

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

import com.cynovio.holmes.commons.logs.Logger
import com.cynovio.holmes.commons.util.HttpUtil
import com.cynovio.holmes.data.source.SessionValuesDataSource
import com.cynovio.holmes.data.source.local.SessionLocalDataSource
import com.cynovio.holmes.service.intent.InternetSpeedAnalyzerService

/**
 * Receives broadcasts when network connectivity changes
 */
class NetworkChangeReceiver : BroadcastReceiver() {
  private val TAG = this::class.java.simpleName

  /**
   * Runs on every connectivity broadcast, including losses of connection, but starts the service
   * only when all three checks pass.
   */
  override fun onReceive(context: Context, intent: Intent) {
    Logger.d(TAG, "NetworkChangeReceiver: onReceive()")
    // Connection Manager requires initialization
    HttpUtil.initialize(context)

    // If user is authenticated and the app is on focus, start internet speed analyser service
    val sessionLocalDataSource: SessionValuesDataSource = SessionLocalDataSource.getInstance(context)
    // The checks short-circuit in order, so the session is only read once a network is available.
    if (HttpUtil.isNetworkAvailable()
            && sessionLocalDataSource.isLoggedIn
            && sessionLocalDataSource.isAppOnFocus) {
      InternetSpeedAnalyzerService.startServiceFrom(context)
    }
  }
}

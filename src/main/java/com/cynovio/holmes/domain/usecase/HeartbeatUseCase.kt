/*
 * Pings the web service while a session is logged in, choosing the foreground or background ping
 * by the app's focus state. The use case is its own ping callback, so results are only logged and
 * useCaseCallback is never called.
 */
package com.cynovio.holmes.domain.usecase

import com.cynovio.holmes.commons.data.source.LoadDataCallback
import com.cynovio.holmes.commons.logs.Logger
import com.cynovio.holmes.commons.usecase.UseCaseNoPayload
import com.cynovio.holmes.commons.usecase.UseCaseRequest
import com.cynovio.holmes.commons.usecase.UseCaseResponse
import com.cynovio.holmes.data.source.local.SessionLocalDataSource
import com.cynovio.holmes.data.source.remote.web.WebService

class HeartbeatUseCase(private val webService: WebService) : UseCaseNoPayload<UseCaseRequest<*>, UseCaseResponse<Void>>(), LoadDataCallback<Void> {
	override fun executeUseCase() {
		// Without a login nothing is sent and no callback fires.
		if (!SessionLocalDataSource.getInstance().isLoggedIn) {
			return
		}

		when {
			SessionLocalDataSource.getInstance().isAppOnFocus -> webService.foregroundPing(this)
			else -> webService.backgroundPing(this)
		}
	}

	override fun onSuccess(data: Void?) {
		Logger.d(TAG, "Ping successfully sent")
	}

	override fun onFailure(e: Exception) {
		Logger.w(TAG, "Failed to send ping: $e")
	}

	companion object {
		private const val TAG = "HeartbeatUseCase"
	}
}

/*
 * Fetches every stored web view entry from its data source, taking no request payload, and
 * forwards the list or the error to the use case callback.
 */
package com.cynovio.holmes.domain.usecase

import com.cynovio.holmes.commons.data.source.LoadDataCallback
import com.cynovio.holmes.commons.usecase.UseCaseNoPayload
import com.cynovio.holmes.commons.usecase.UseCaseRequest
import com.cynovio.holmes.commons.usecase.UseCaseResponse
import com.cynovio.holmes.data.source.WebViewDataSource
import com.cynovio.holmes.model.repo.WebView

class GetAllWebViewUseCase(private val webViewDataSource: WebViewDataSource) : UseCaseNoPayload<UseCaseRequest<*>, UseCaseResponse<List<WebView>>>() {
	override fun executeUseCase() {
		webViewDataSource.findAll(object : LoadDataCallback<List<WebView>> {
			override fun onSuccess(data: List<WebView>?) {
				// A null list is not wrapped in a response; a NullPointerException is thrown from
				// this callback instead.
				useCaseCallback?.onSuccess(UseCaseResponse(data ?: throw NullPointerException()))
			}

			override fun onFailure(e: Exception) {
				useCaseCallback?.onFailure(e)
			}
		})
	}
}

/*
 * Asks the web service for a mobile-number OTP and hands the response model to the use case
 * callback. Failures are forwarded after an optional log line, and a missing response body is
 * itself turned into a failure.
 */
package com.cynovio.holmes.domain.usecase

import com.cynovio.holmes.api.model.MobileNumberOtpRequestModel
import com.cynovio.holmes.api.model.MobileNumberOtpResponseModel
import com.cynovio.holmes.commons.data.source.LoadDataCallback
import com.cynovio.holmes.commons.data.source.remote.NetworkException
import com.cynovio.holmes.commons.logs.Logger
import com.cynovio.holmes.commons.usecase.UseCase
import com.cynovio.holmes.commons.usecase.UseCaseRequest
import com.cynovio.holmes.commons.usecase.UseCaseResponse
import com.cynovio.holmes.data.source.remote.web.WebService

internal class RequestMobileNumberOtpOnlineUseCase(private val webService: WebService) : UseCase<UseCaseRequest<MobileNumberOtpRequestModel>, UseCaseResponse<MobileNumberOtpResponseModel>>() {
	override fun executeUseCase(requestValues: UseCaseRequest<MobileNumberOtpRequestModel>) {
		webService.requestMobileNoOTP(requestValues.requestValue, object : LoadDataCallback<MobileNumberOtpResponseModel> {
			override fun onSuccess(data: MobileNumberOtpResponseModel?) {
				// A successful call without a body cannot supply a response model, so it is
				// reported as InvalidOtpServerResponseException.
				if (data == null) {
					useCaseCallback?.onFailure(InvalidOtpServerResponseException())
					return
				}

				useCaseCallback?.onSuccess(UseCaseResponse(data))
			}

			override fun onFailure(e: Exception) {
				// Only network errors with non-blank text are logged, together with the requested
				// phone number; the original exception is forwarded in every case.
				if (e is NetworkException && !e.errorBody.isNullOrBlank()) {
					Logger.e(TAG, "Failed to request online TOTP for '${requestValues.requestValue.phoneNumber}', reason: ${e.errorBody}")
				}

				useCaseCallback?.onFailure(e)
			}
		})
	}

	companion object {
		internal const val TAG = "RequestMobileNumberOtpOnlineUseCase"
	}
}

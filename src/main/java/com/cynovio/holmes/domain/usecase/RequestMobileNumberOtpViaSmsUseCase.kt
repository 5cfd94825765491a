/*
 * Requests an OTP by texting a configured recipient from the device instead of calling the server.
 * It then answers at once with a model built from the configured time step and waits for no reply.
 */
package com.cynovio.holmes.domain.usecase

import android.content.Context

import com.cynovio.holmes.api.model.MobileNumberOtpRequestModel
import com.cynovio.holmes.api.model.MobileNumberOtpResponseModel
import com.cynovio.holmes.commons.device.DeviceService
import com.cynovio.holmes.commons.usecase.UseCase
import com.cynovio.holmes.commons.usecase.UseCaseRequest
import com.cynovio.holmes.commons.usecase.UseCaseResponse
import com.cynovio.holmes.data.source.SettingsDataSource

internal class RequestMobileNumberOtpViaSmsUseCase(private val context: Context, private val settingsPreferences: SettingsDataSource, private val deviceService: DeviceService) : UseCase<UseCaseRequest<MobileNumberOtpRequestModel>, UseCaseResponse<MobileNumberOtpResponseModel>>() {
	override fun executeUseCase(requestValues: UseCaseRequest<MobileNumberOtpRequestModel>) {
		// With no recipient configured, nothing is sent and the callback gets
		// InvalidOtpRequestRecipientException.
		if (settingsPreferences.otpRequestRecipient.isNullOrEmpty()) {
			useCaseCallback?.onFailure(InvalidOtpRequestRecipientException())
			return
		}

		val message = "SEND OTP ${requestValues.requestValue.phoneNumber}"
		deviceService.sendSMS(context, message, settingsPreferences.otpRequestRecipient ?: throw NullPointerException())

		// The time step setting becomes the model's Int value, so a step of 30 seconds yields a
		// model built with 30.
		val offset = settingsPreferences.otpTimeStepInSeconds.toInt()
		useCaseCallback?.onSuccess(UseCaseResponse(MobileNumberOtpResponseModel(offset)))
	}
}

package com.cynovio.holmes.domain.usecase

import com.cynovio.holmes.api.model.MobileNumberOtpRequestModel
import com.cynovio.holmes.commons.logs.Logger
import com.cynovio.holmes.commons.security.TOTP
import com.cynovio.holmes.commons.usecase.UseCase
import com.cynovio.holmes.commons.usecase.UseCaseRequest
import com.cynovio.holmes.commons.usecase.UseCaseResponse
import com.cynovio.holmes.data.source.SettingsDataSource

/**
 * UseCase to validate a One Time Password (OTP)
 */
class ValidateMobileNumberOtpUseCase(private val settingsPreferences: SettingsDataSource) :
    UseCase<UseCaseRequest<MobileNumberOtpRequestModel>, UseCaseResponse<Void>>() {
    private val ALGORITHM_KEY = "HmacSHA1"

    override fun executeUseCase(requestValues: UseCaseRequest<MobileNumberOtpRequestModel>) {
        // Get current time
        val now = System.currentTimeMillis()
        // Codes from one step before and one step after are also accepted, which tolerates clock
        // drift and a code typed just as its window rolls over. otpTimeStepInMillis here and
        // otpTimeStepInSeconds below must describe the same step (e.g. 30000 and 30), or these
        // offsets miss the neighbouring windows.
        val nowMinusTimeStep = now - settingsPreferences.otpTimeStepInMillis
        val nowPlusTimeStep = now + settingsPreferences.otpTimeStepInMillis

        // Generate TOTP with current, past and future time step.
        val mainCurrentNumber = generateTotp(now, requestValues.requestValue.phoneNumber)
        val pastCurrentNumber =
            generateTotp(nowMinusTimeStep, requestValues.requestValue.phoneNumber)
        val futureCurrentNumber =
            generateTotp(nowPlusTimeStep, requestValues.requestValue.phoneNumber)

        // Check if the code matches any of the ones we calculated
        if (mainCurrentNumber == requestValues.requestValue.code
            || pastCurrentNumber == requestValues.requestValue.code
            || futureCurrentNumber == requestValues.requestValue.code
        ) {
            useCaseCallback?.onSuccess()
        } else {
            // It doesn't. It failed.
            Logger.i(TAG, "TOTP did not match for '${requestValues.requestValue.phoneNumber}'.")
            useCaseCallback?.onFailure(OTPValidationException())
        }
    }

    /**
     * Generate a TOTP code for a given phone, using a specific timeStamp
     */
    private fun generateTotp(currentTime: Long, phoneNum: String): String {
        // The secret is otpKey and the phone number joined by '%', so a code generated for one
        // number never matches another number.
        return TOTP(settingsPreferences.otpLength).generateCurrentNumber(
            currentTime,
            "${settingsPreferences.otpKey}%$phoneNum",
            ALGORITHM_KEY,
            settingsPreferences.otpTimeStepInSeconds
        )
    }

    companion object {
        internal val TAG = ValidateMobileNumberOtpUseCase::class.java.simpleName
    }
}

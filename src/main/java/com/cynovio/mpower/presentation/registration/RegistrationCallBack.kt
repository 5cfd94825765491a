package com.cynovio.mpower.presentation.registration

import com.cynovio.mpower.data.api.model.MobileNumberModel

/**
 * Call backs for [RegistrationActivity]
 */
interface RegistrationCallBack {

    /**
     * Show/hide progress bar.
     *
     * @param showProgress filed which indicate progress bar status.
     */
    fun showProgressBar(showProgress: Boolean)

    /**
     * Request an OTP for the given registration data.
     *
     * @param mobileNumberModel represent registration data.
     */
    fun requestForOTP(mobileNumberModel: MobileNumberModel)

    /**
     * Call login activity.
     */
    fun callLoginActivity()

    /**
     * Show Mobile Authentication Fragment
     */
    fun showMobileFragment()

    /**
     * Show Email Authentication Fragment
     */
    fun showEmailFragment()

    /**
     * Show Registration Fragment
     */
    fun showRegistrationFragment()
}

/*
 * Collects an email address as the user key during registration, checks its format and asks the
 * host activity to request an OTP for it. onCreateView inflates the layout only once, keeps the
 * view for later calls, and on every call resets the texts and sets up the footer links. submit
 * shows progress and validates the address, then proceedToRegistration sends a MobileNumberModel
 * through RegistrationCallBack and stores the key in session preferences. A failed request arrives
 * later as an OTPRequestFailedEvent on a Guava event bus subscriber, which hides progress, clears
 * the stored request id and shows a toast. The host activity must implement RegistrationCallBack.
 */
package com.cynovio.mpower.presentation.registration

import android.os.Bundle
import android.support.design.widget.TextInputLayout
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.RelativeLayout
import android.widget.TextView

import com.cynovio.holmes.commons.logs.Logger
import com.cynovio.holmes.commons.ui.activity.extensions.launchBrowserWith
import com.cynovio.holmes.commons.util.HolmesPreferences
import com.cynovio.holmes.commons.util.ResourceUtil
import com.cynovio.holmes.data.source.RemoteConfigDataSource
import com.cynovio.holmes.model.FieldType
import com.cynovio.holmes.presentation.BaseFragment
import com.cynovio.holmes.presentation.about.TextReaderActivity
import com.cynovio.holmes.util.ToastManager
import com.cynovio.holmes.validator.FieldFormatValidator
import com.cynovio.mpower.R
import com.cynovio.mpower.data.api.model.MobileNumberModel
import com.cynovio.mpower.presentation.registration.event.OTPRequestFailedEvent
import com.cynovio.mpower.util.Injection
import com.google.common.eventbus.Subscribe

class EmailAuthenticationFragment : BaseFragment() {
    /**
     * Cached root view; once set, later onCreateView calls skip inflation and listener wiring and
     * return this same view.
     */
    private var emailAddressAuthView: View? = null
    private var title: TextView? = null
    private var message: TextView? = null
    private var emailAddress: TextInputLayout? = null

    private var relativeUserKeyLayout: RelativeLayout? = null
    private var registrationCallBack: RegistrationCallBack? = null
    private var remoteConfigDataSource: RemoteConfigDataSource? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        super.onCreateView(inflater, container, savedInstanceState)
        remoteConfigDataSource = Injection.provideRemoteConfigDataSource()
        // The cast throws if the host activity does not implement RegistrationCallBack, so this
        // fragment only works inside such an activity.
        registrationCallBack = activity as RegistrationCallBack
        if (emailAddressAuthView == null) {
            emailAddressAuthView = inflater.inflate(R.layout.fragment_user_key_auth, container, false)
            relativeUserKeyLayout = emailAddressAuthView!!.findViewById(com.cynovio.powerform2019.R.id.relative_user_key_id)
            title = emailAddressAuthView!!.findViewById(R.id.title_id)
            message = emailAddressAuthView!!.findViewById(R.id.message_id)
            emailAddress = emailAddressAuthView!!.findViewById(R.id.input_email)
            (emailAddressAuthView!!.findViewById(R.id.btn_id) as Button).setOnClickListener { v -> submit() }
            val goBackLink = emailAddressAuthView!!.findViewById(R.id.go_back_link) as TextView
            goBackLink.visibility = View.VISIBLE
            goBackLink.setOnClickListener { v -> registrationCallBack!!.showRegistrationFragment() }
        }
        // Runs on every onCreateView, whether the view is new or cached, so the texts and
        // visibility are always reset.
        message!!.visibility = View.VISIBLE
        emailAddress!!.visibility = View.VISIBLE
        title!!.text = getString(R.string.reg_mobile_registration)
        message!!.text = getString(R.string.reg_email_add)
        initFooter()
        return emailAddressAuthView
    }

    /**
     * Restores the form and hides the activity's progress bar when the fragment stops, so a
     * pending request never leaves the screen blank.
     */
    override fun onStop() {
        super.onStop()
        showProgress(false)
    }

    private fun initFooter() {
        val linkSeparator = emailAddressAuthView!!.findViewById(R.id.link_separator) as TextView
        linkSeparator.visibility = View.VISIBLE
        val termsLink = emailAddressAuthView!!.findViewById(R.id.link_terms_and_conditions) as TextView
        termsLink.setOnClickListener { showTermsAndCondition() }
        termsLink.visibility = View.VISIBLE
        val privacyPolicyLink = emailAddressAuthView!!.findViewById(R.id.link_privacy_policy) as TextView
        privacyPolicyLink.setOnClickListener { showPrivacyPolicy() }
        privacyPolicyLink.visibility = View.VISIBLE
        val appLink = emailAddressAuthView!!.findViewById(R.id.link_cormant) as TextView
        appLink.setOnClickListener { goToCormantSite() }
        appLink.visibility = View.VISIBLE
        // The privacy policy link and its separator are hidden when remote config disables them
        val showPrivacyPolicyLink = remoteConfigDataSource!!.showPrivacyPolicyLink!!
        if (!showPrivacyPolicyLink) {
            privacyPolicyLink.visibility = View.GONE
            linkSeparator.visibility = View.GONE
        }
    }

    private fun showTermsAndCondition() {
        startActivity(TextReaderActivity.getIntent(requireContext(), R.string.content_terms_and_conditions,
                R.string.activity_title_terms_and_conditions))
    }

    private fun showPrivacyPolicy() {
        startActivity(TextReaderActivity.getIntent(requireContext(), R.string.content_privacy_policy,
                R.string.activity_title_privacy_policy))
    }

    private fun goToCormantSite() {
        launchBrowserWith(remoteConfigDataSource!!.cormantUrl)
    }

    /**
     * The progress bar and the input layout are never visible together: show=true hides the form,
     * false brings it back.
     */
    private fun showProgress(show: Boolean) {
        registrationCallBack!!.showProgressBar(show)
        relativeUserKeyLayout!!.visibility = if (show) View.GONE else View.VISIBLE
    }

    private fun proceedToRegistration(username: String) {
        // Second guard after format validation; an empty name restores the form and shows the
        // empty-email error instead of sending a request.
        if (!TextUtils.isEmpty(username)) {
            registrationCallBack!!.requestForOTP(
                MobileNumberModel(
                    username,
                    remoteConfigDataSource?.authClientId,
                    remoteConfigDataSource?.authClientSecret
                )
            )
            // The key is saved only after the OTP request is issued; the field is cleared and the
            // stored OTP key is emptied so the next step starts without one.
            sessionPreferences.userKey = username
            emailAddress!!.editText!!.text.clear()
            sessionPreferences.keyOtp = HolmesPreferences.EMPTY_STRING
        } else {
            showProgress(false)
            emailAddress!!.isErrorEnabled = true
            emailAddress!!.error = getString(R.string.reg_mobile_empty_email)
        }
    }

    private fun submit() {
        Logger.i(TAG, "Submitting User Key : Email Address")
        // Progress is shown before validation, so every failure path below must call
        // showProgress(false) to bring the form back.
        showProgress(true)
        // Clears the error from a previous attempt before the new check.
        emailAddress!!.error = null
        val username = emailAddress!!.editText!!.text.toString()
        if (FieldFormatValidator.isValid(FieldType.EMAIL.intValue, username)) {
            proceedToRegistration(username)
        } else {
            showProgress(false)
            emailAddress!!.isErrorEnabled = true
            emailAddress!!.error = getString(R.string.error_invalid_email_login)
        }
    }

    /**
     * Delivered by the Guava event bus only while this fragment is registered with it.
     */
    @Subscribe
    fun onRegistrationFailedEvent(event: OTPRequestFailedEvent) {
        // The event may arrive after the fragment is detached; requireContext below would throw
        // then.
        if (!isAdded) {
            return
        }
        Logger.i(TAG, "Email registration failed.")
        showProgress(false)
        sessionPreferences.otpRequestId = HolmesPreferences.EMPTY_STRING
        var info: String? = ""
        // A resource error code wins over the raw message, e.g. a non-null errorCode gives its
        // localized string; with neither present the !! on info throws.
        if (event.errorCode != null) {
            info = ResourceUtil.getString(requireContext(), event.errorCode!!)
        } else {
            info = event.msg
        }
        ToastManager.showToast(requireContext(), info!!)
    }

    companion object {
        private const val TAG = "EmailAuthenticationFragment"
    }
}

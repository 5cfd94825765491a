/*
 * Collects a one-time password typed by the user, validates it through a use case run by
 * UseCaseHandler, and reacts to the outcome through event bus events. submitOtp builds an
 * OTPRegistrationModel from the input field, the request id and user key held in
 * sessionPreferences, and the client credentials from remote config. The use case callback posts a
 * DeviceRegistrationSuccessEvent or DeviceRegistrationFailedEvent, which the @Subscribe methods
 * receive. On success control passes to the host activity's
 * RegistrationCallBack.callLoginActivity; on failure the fragment shows a new-OTP dialog, a retry
 * dialog or a toast. The host activity must implement RegistrationCallBack, which also requests
 * new OTPs, switches to the email or mobile screen and shows the progress bar.
 */
package com.cynovio.mpower.presentation.registration

import android.content.DialogInterface
import android.os.Bundle
import android.support.design.widget.TextInputLayout
import android.text.Spannable
import android.text.SpannableString
import android.text.TextUtils
import android.text.style.UnderlineSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import com.cynovio.holmes.commons.broadcast.event.EventBusFactory
import com.cynovio.holmes.commons.data.source.remote.NetworkException
import com.cynovio.holmes.commons.logs.Logger
import com.cynovio.holmes.commons.ui.activity.extensions.launchBrowserWith
import com.cynovio.holmes.commons.usecase.UseCaseCallback
import com.cynovio.holmes.commons.usecase.UseCaseHandler
import com.cynovio.holmes.commons.usecase.UseCaseRequest
import com.cynovio.holmes.commons.usecase.UseCaseResponse
import com.cynovio.holmes.commons.util.HolmesPreferences
import com.cynovio.holmes.commons.util.ResourceUtil
import com.cynovio.holmes.data.source.RemoteConfigDataSource
import com.cynovio.holmes.presentation.BaseFragment
import com.cynovio.holmes.presentation.about.TextReaderActivity
import com.cynovio.holmes.util.AlertManager
import com.cynovio.holmes.util.ToastManager
import com.cynovio.mpower.R
import com.cynovio.mpower.data.api.model.AuthTenantModel
import com.cynovio.mpower.data.api.model.MobileNumberModel
import com.cynovio.mpower.data.api.model.OTPRegistrationModel
import com.cynovio.mpower.domain.usecase.ValidateOTPUseCase
import com.cynovio.mpower.presentation.registration.event.DeviceRegistrationFailedEvent
import com.cynovio.mpower.presentation.registration.event.DeviceRegistrationSuccessEvent
import com.cynovio.mpower.presentation.registration.event.OTPRequestFailedEvent
import com.cynovio.mpower.util.Injection
import com.google.common.eventbus.Subscribe

import java.text.MessageFormat

/**
 * Registration screen for entering the OTP. The host activity must implement RegistrationCallBack,
 * because onCreateView casts the activity to it.
 */
class OtpRegistrationFragment() : BaseFragment() {

    private lateinit var useCaseHandler: UseCaseHandler
    private lateinit var validateOTPUseCase: ValidateOTPUseCase
    private var registrationCallBack: RegistrationCallBack? = null
    private var otpRegistrationView: View? = null
    private var otpEditTxt: TextInputLayout? = null
    private var relativeUserKeyLayout: RelativeLayout? = null
    private var title: TextView? = null
    private var message: TextView? = null
    private var linksFooter: LinearLayout? = null
    private var messageLinks: LinearLayout? = null
    private var requestNewOTPBtn: TextView? = null
    private var changeMobileNumEmailAddTxt: TextView? = null
    private var messageByRegistering: TextView? = null
    private var remoteConfigDataSource: RemoteConfigDataSource? = null
    /**
     * Set before the view is created. It picks which "change" link text onCreateView shows and
     * which fragment changeMobileNumOrEmailAdd opens.
     */
    var isAuthByEmail: Boolean = false

    /**
     * Rebuilt on every access, so it always carries the field's current text and the request id
     * stored at that moment. For example, typing 1234 after a request stored id R gives a model
     * with 1234 and R.
     */
    private val otpRegistrationModel: OTPRegistrationModel?
        get() {
            return OTPRegistrationModel(otpEditTxt?.editText?.text.toString(),
                    sessionPreferences.otpRequestId,
                    sessionPreferences.userKey,
                    remoteConfigDataSource?.authClientId,
                    remoteConfigDataSource?.authClientSecret)
        }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        super.onCreateView(inflater, container, savedInstanceState)

        useCaseHandler = Injection.provideUseCaseHandler()
        validateOTPUseCase = Injection.provideValidateOTPUseCase()
        remoteConfigDataSource = Injection.provideRemoteConfigDataSource()
        // Throws ClassCastException if the host activity does not implement RegistrationCallBack.
        registrationCallBack = activity as RegistrationCallBack

        // The inflated view is kept across onCreateView calls, so view lookups and click listeners
        // are set up only once. Later calls only refresh texts and visibility.
        if (otpRegistrationView == null) {
            otpRegistrationView = inflater.inflate(R.layout.fragment_user_key_auth, container, false)
            // This id comes from a different R package than the other views in the layout.
            relativeUserKeyLayout = otpRegistrationView!!.findViewById<View>(com.cynovio.powerform2019.R.id.relative_user_key_id) as RelativeLayout
            title = otpRegistrationView!!.findViewById<View>(R.id.title_id) as TextView
            message = otpRegistrationView!!.findViewById<View>(R.id.message_id) as TextView
            messageByRegistering = otpRegistrationView!!.findViewById<View>(R.id.message_by_registering) as TextView
            messageLinks = otpRegistrationView!!.findViewById<View>(R.id.links_below_field) as LinearLayout
            otpEditTxt = otpRegistrationView!!.findViewById<View>(R.id.input_otp) as TextInputLayout
            linksFooter = otpRegistrationView!!.findViewById<View>(R.id.links_footer) as LinearLayout
            requestNewOTPBtn = otpRegistrationView!!.findViewById<View>(R.id.request_new_otp_button) as TextView
            requestNewOTPBtn!!.setOnClickListener(object : View.OnClickListener {
                override fun onClick(view: View) {
                    requestNewOtp()
                }
            })
            changeMobileNumEmailAddTxt = otpRegistrationView!!.findViewById<View>(R.id.change_mobile_num_or_email_add_button) as TextView
            changeMobileNumEmailAddTxt!!.setOnClickListener(object : View.OnClickListener {
                override fun onClick(view: View) {
                    changeMobileNumOrEmailAdd()
                }
            })

            val submitButton = otpRegistrationView!!.findViewById<View>(R.id.btn_id) as Button
            submitButton.setOnClickListener(object : View.OnClickListener {
                override fun onClick(view: View) {
                    submitOtp()
                }
            })
        }
        // Visibility is reset on every call because a reused view may still hold the previous
        // state.
        messageByRegistering!!.visibility = View.VISIBLE
        messageLinks!!.visibility = View.VISIBLE
        linksFooter!!.visibility = View.GONE
        if (isAuthByEmail) {
            val mySpannableTxt = SpannableString(getString(R.string.reg_activation_change_email_add))
            // The underline spans the whole text, from 0 to its length, so the link looks
            // clickable.
            mySpannableTxt.setSpan(UnderlineSpan(), 0, mySpannableTxt.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
            changeMobileNumEmailAddTxt!!.setText(mySpannableTxt, TextView.BufferType.SPANNABLE)
        } else {
            val mySpannableTxt = SpannableString(getString(R.string.reg_activation_change_number))
            mySpannableTxt.setSpan(UnderlineSpan(), 0, mySpannableTxt.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
            changeMobileNumEmailAddTxt!!.setText(mySpannableTxt, TextView.BufferType.SPANNABLE)
        }

        // Fills the string's placeholders with the user key stored for the current session.
        title!!.text = MessageFormat.format(getString(R.string.reg_activation), sessionPreferences.userKey)
        messageByRegistering!!.text = getString(R.string.reg_activation_by_registering)

        otpEditTxt!!.visibility = View.VISIBLE
        requestNewOTPBtn!!.visibility = View.VISIBLE
        changeMobileNumEmailAddTxt!!.visibility = View.VISIBLE

        initLinks()
        initFooter()

        return otpRegistrationView
    }

    override fun onResume() {
        super.onResume()
        // Restores the OTP saved in preferences. submitOtp clears that value after sending, so a
        // submitted code is not restored here.
        otpEditTxt!!.editText!!.setText(sessionPreferences.keyOtp)
    }

    @Subscribe
    fun onRegistrationOtpSuccessEvent(event: DeviceRegistrationSuccessEvent) {
        Logger.i(TAG, "OTP registration success.")
        showProgress(false)
        // The host activity takes over and moves on to login.
        registrationCallBack!!.callLoginActivity()
    }

    @Subscribe
    fun onRegistrationOtpFailedEvent(event: DeviceRegistrationFailedEvent) {
        // Events can arrive after the fragment is detached. Without this check, requireContext
        // would throw.
        if (!isAdded) return
        Logger.i(TAG, "OTP registration failed. Cause: " + event.msg)
        showProgress(false)

        // Only the exact codes "otp_invalid" and "otp_expired" get dialogs. Any other code is
        // treated as the name of a string resource and shown as a toast.
        if (isIncorrectOTP(event.errorCode)) {
            handleIncorrectOtp(event)
        } else if (isExpiredOTP(event.errorCode)) {
            handleExpiredOtp(event)
        } else {
            ToastManager.showToast(requireContext(), ResourceUtil.getString(requireContext(), event.errorCode))
        }
    }

    @Subscribe
    fun onRegistrationFailedEvent(event: OTPRequestFailedEvent) {
        if (!isAdded) return
        Logger.i(TAG, "OTP request failed. Cause: " + event.msg)
        showProgress(false)
        // Drops the stored request id, so a later submission does not send the id of the request
        // that failed.
        sessionPreferences.otpRequestId = HolmesPreferences.EMPTY_STRING
        // Uses the localized text for the error code when one is present, and otherwise the raw
        // message.
        val message = if (event.errorCode != null) {
            ResourceUtil.getString(requireContext(), event.errorCode!!)
        } else {
            event.msg
        }
        ToastManager.showToast(requireContext(), message!!)
    }


    private fun handleExpiredOtp(event: DeviceRegistrationFailedEvent) {
        if (!isAdded) return
        Logger.i(TAG, "OTP is expired.")
        // An expired code cannot be retried, so this dialog offers only the new-OTP button, with
        // an empty title.
        AlertManager.newDialog(context!!,
                "",
                ResourceUtil.getString(requireContext(), event.errorCode),
                getString(R.string.notification_request_otp),
                DialogInterface.OnClickListener { dialog, which ->
                    Logger.i(TAG, "User requested for new OTP.")
                    val userKey = sessionPreferences.userKey
                    // Without a stored user key no request is made, and the button only closes the
                    // dialog.
                    if (userKey != null) {
                        registrationCallBack!!.requestForOTP(MobileNumberModel(
                                userKey,
                                remoteConfigDataSource?.authClientId,
                                remoteConfigDataSource?.authClientSecret))
                    }
                    dialog.dismiss()
                }
        ).show()
    }

    private fun handleIncorrectOtp(event: DeviceRegistrationFailedEvent) {
        if (!isAdded) return
        Logger.i(TAG, "OTP is incorrect.")
        // An incorrect code can be typed again, so this dialog offers both a new OTP and a retry.
        AlertManager.newDialog(requireContext(),
                "",
                ResourceUtil.getString(requireContext(), event.errorCode),
                getString(R.string.notification_request_otp),
                DialogInterface.OnClickListener { dialog, which ->
                    Logger.i(TAG, "User requested for new OTP.")
                    val userKey = sessionPreferences.userKey
                    if (userKey != null) {
                        registrationCallBack!!.requestForOTP(MobileNumberModel(
                                userKey,
                                remoteConfigDataSource?.authClientId,
                                remoteConfigDataSource?.authClientSecret))
                    }
                    dialog.dismiss()
                },
                getString(R.string.notification_request_retry),
                DialogInterface.OnClickListener { dialog, which ->
                    Logger.i(TAG, "User tried to input again.")
                    // Empties the field for the next attempt. The saved keyOtp was already cleared
                    // in submitOtp.
                    otpEditTxt!!.editText!!.setText(HolmesPreferences.EMPTY_STRING)
                    dialog.dismiss()
                }
        ).show()
    }

    private fun initLinks() {
        val linkSeparator = otpRegistrationView!!.findViewById<View>(R.id.link_separator_below_field) as TextView
        linkSeparator.visibility = View.VISIBLE
        val linkTerm = otpRegistrationView!!.findViewById<View>(R.id.link_terms_and_conditions_below_field) as TextView
        linkTerm.setOnClickListener {
            showTermsAndCondition()
        }
        linkTerm.visibility = View.VISIBLE
        val linkPrivacy = otpRegistrationView!!.findViewById<View>(R.id.link_privacy_policy_below_field) as TextView
        linkPrivacy.setOnClickListener {
            showPrivacyPolicy()
        }
        linkPrivacy.visibility = View.VISIBLE
        // Both the privacy link and its separator are first made visible, then hidden when the
        // remote config flag is false. On a reused view this restores them when the flag turns
        // true again.
        val showPrivacyPolicy = remoteConfigDataSource!!.showPrivacyPolicyLink
        if (!showPrivacyPolicy!!) {
            linkPrivacy.visibility = View.GONE
            linkSeparator.visibility = View.GONE
        }
    }

    private fun initFooter() {
        // Opens the browser at the URL read from remote config when tapped.
        val linkReedMore = otpRegistrationView!!.findViewById<View>(R.id.link_cormant) as TextView
        linkReedMore.setOnClickListener { // Open the browser
            goToCormantSite()
        }
        linkReedMore.visibility = View.VISIBLE
    }

    private fun showTermsAndCondition() {
        startActivity(TextReaderActivity.getIntent(requireContext(),
                R.string.content_terms_and_conditions,
                R.string.activity_title_terms_and_conditions))
    }

    private fun showPrivacyPolicy() {
        startActivity(TextReaderActivity.getIntent(requireContext(),
                R.string.content_privacy_policy,
                R.string.activity_title_privacy_policy))
    }

    private fun goToCormantSite() {
        // The URL is read from remote config at click time, not when the view is built.
        launchBrowserWith(remoteConfigDataSource!!.cormantUrl)
    }

    /**
     * Validates the typed OTP asynchronously. The result comes back through the event bus, not as
     * a return value, and the progress shown here is hidden again by the event handlers.
     */
    internal fun submitOtp() {
        showProgress(true)

        // Clears any earlier "empty OTP" error before checking again.
        otpEditTxt!!.error = null

        val userPin = otpEditTxt!!.editText!!
        // An empty field sends no request; it hides the progress again and shows an inline error
        // instead.
        if (!TextUtils.isEmpty(userPin.text.toString())) {
            if (otpRegistrationModel != null) {
                Logger.i(TAG, "User submitting otp.")
                useCaseHandler.execute(validateOTPUseCase, UseCaseRequest<OTPRegistrationModel>(otpRegistrationModel!!),
                        object : UseCaseCallback<UseCaseResponse<AuthTenantModel>> {
                            override fun onSuccess(response: UseCaseResponse<AuthTenantModel>?) {
                                // Posts an empty anonymous implementation of the event type;
                                // onRegistrationOtpSuccessEvent receives it.
                                EventBusFactory.getInstance().eventBus.post(object : DeviceRegistrationSuccessEvent {})
                            }

                            override fun onFailure(error: Exception) {
                                // A NetworkException's error code names the message shown. Any
                                // other failure is shown as an unknown error.
                                if (error is NetworkException && error.errorCode != null) {
                                    EventBusFactory.getInstance().eventBus.post(
                                            DeviceRegistrationFailedEvent(error.httpResponseCode, error.errorCode!!, error.message)
                                    )
                                } else {
                                    // The status code is kept when the error is a
                                    // NetworkException, and is 0 otherwise. The code
                                    // "error_unknown" matches neither OTP check, so it ends in the
                                    // toast branch.
                                    EventBusFactory.getInstance().eventBus.post(
                                            DeviceRegistrationFailedEvent((error as? NetworkException)?.httpResponseCode ?: 0, "error_unknown", error.message)
                                    )
                                }
                            }
                        })
                // The input and the saved OTP are cleared as soon as the request is handed off,
                // before any result arrives, so onResume will not refill the field.
                otpEditTxt!!.editText!!.text.clear()
                sessionPreferences.keyOtp = HolmesPreferences.EMPTY_STRING
            }
        } else {
            showProgress(false)
            otpEditTxt!!.error = getString(R.string.error_empty_otp)
        }

    }

    /**
     * Exact, case-sensitive comparison: "OTP_INVALID" returns false.
     */
    fun isIncorrectOTP(errorCode: String): Boolean {
        return ("otp_invalid" == errorCode)
    }

    /**
     * Exact, case-sensitive comparison, like isIncorrectOTP.
     */
    fun isExpiredOTP(errorCode: String): Boolean {
        return ("otp_expired" == errorCode)
    }

    /**
     * While the host's progress bar shows, the form layout is hidden, so the user cannot submit
     * twice. Each call with true is paired with a later call with false in an event handler or in
     * the empty-input branch.
     */
    private fun showProgress(show: Boolean) {
        registrationCallBack!!.showProgressBar(show)
        relativeUserKeyLayout!!.visibility = if (show) View.GONE else View.VISIBLE
    }

    private fun changeMobileNumOrEmailAdd() {
        val sessionUserKey = sessionPreferences.userKey
        // Without a stored user key the tap does nothing.
        if (sessionUserKey != null) {
            if (isAuthByEmail) {
                registrationCallBack!!.showEmailFragment()
            } else {
                registrationCallBack!!.showMobileFragment()
            }
        }
    }

    /**
     * Shows progress before the host requests a new OTP. An OTPRequestFailedEvent hides it again,
     * and if the user key is null no request is made.
     */
    private fun requestNewOtp() {
        showProgress(true)
        val userKey = sessionPreferences.userKey
        if (userKey != null) {
            registrationCallBack!!.requestForOTP(MobileNumberModel(userKey,
                    remoteConfigDataSource?.authClientId,
                    remoteConfigDataSource?.authClientSecret))
        }
    }


    companion object {
        /**
         * Log tag for every Logger call in this fragment.
         */
        private val TAG = OtpRegistrationFragment::class.java.simpleName
    }

}

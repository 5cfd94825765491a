/*
 * Collects a mobile number, asks the hosting activity to request an OTP for it, and shows a toast
 * when an OTPRequestFailedEvent arrives. The root view is kept in a field and reused on later
 * onCreateView calls, so click handlers are attached only on first inflation while texts,
 * visibility and the footer are reset every time. RemoteConfigDataSource supplies the footer's
 * privacy-link flag, the external site URL and the client id and secret sent with the OTP request.
 * showProgress swaps the form for the activity's progress bar, and onStop and the failure handler
 * switch it back.
 */
package com.cynovio.mpower.presentation.registration

import android.content.Context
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
import com.cynovio.holmes.commons.util.DeviceManager
import com.cynovio.holmes.commons.util.HolmesPreferences
import com.cynovio.holmes.commons.util.ResourceUtil
import com.cynovio.holmes.data.source.RemoteConfigDataSource
import com.cynovio.holmes.presentation.BaseFragment
import com.cynovio.holmes.presentation.about.TextReaderActivity
import com.cynovio.holmes.util.ToastManager
import com.cynovio.mpower.R
import com.cynovio.mpower.data.api.model.MobileNumberModel
import com.cynovio.mpower.presentation.registration.event.OTPRequestFailedEvent
import com.cynovio.mpower.util.Injection
import com.google.common.eventbus.Subscribe

class MobileAuthenticationFragment : BaseFragment() {

    private var registrationCallBack: RegistrationCallBack? = null
    private var title: TextView? = null
    private var message: TextView? = null
    private var relativeUserKeyLayout: RelativeLayout? = null
    private var mobileNumber: TextInputLayout? = null
    private var mobileNumberAuthView: View? = null
    private var remoteConfigDataSource: RemoteConfigDataSource? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        super.onCreateView(inflater, container, savedInstanceState)
        remoteConfigDataSource = Injection.provideRemoteConfigDataSource()
        // The host activity must implement RegistrationCallBack, or this cast throws
        // ClassCastException.
        registrationCallBack = activity as RegistrationCallBack
        // Reuse the view if it was already inflated
        if (mobileNumberAuthView == null) {
            mobileNumberAuthView = inflater.inflate(R.layout.fragment_user_key_auth, container, false)
            // This id is resolved from the com.cynovio.powerform2019 R class rather than this
            // module's R.
            relativeUserKeyLayout = mobileNumberAuthView!!.findViewById(com.cynovio.powerform2019.R.id.relative_user_key_id)

            title = mobileNumberAuthView!!.findViewById(R.id.title_id)
            message = mobileNumberAuthView!!.findViewById(R.id.message_id)

            mobileNumber = mobileNumberAuthView!!.findViewById(R.id.input_number)

            val btn = mobileNumberAuthView!!.findViewById<Button>(R.id.btn_id)
            btn.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View?) {
                    submit()
                }
            })

            val goBack = mobileNumberAuthView!!.findViewById<TextView>(R.id.go_back_link)
            goBack.setVisibility(View.VISIBLE)
            goBack.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View?) {
                    registrationCallBack!!.showRegistrationFragment()
                }
            })
        }
        // Runs on every onCreateView, including when the cached view is returned, so the visible
        // state is reapplied each time.
        message!!.setVisibility(View.VISIBLE)
        mobileNumber!!.setVisibility(View.VISIBLE)

        title!!.text = getString(R.string.reg_mobile_registration)
        message!!.text = getString(R.string.reg_mobile_number)

        // Called on every onCreateView, so the footer listeners are set again and the privacy-link
        // flag is read afresh.
        initFooter()
        return mobileNumberAuthView
    }

    override fun onStop() {
        super.onStop()
        // Hides the progress bar when the fragment stops, so the form is visible again if the
        // fragment returns.
        showProgress(false)
    }

    private fun initFooter() {
        val linkSeparator = mobileNumberAuthView!!.findViewById<TextView>(R.id.link_separator)
        linkSeparator.visibility = View.VISIBLE

        val linkTermsAndCondition: TextView = mobileNumberAuthView!!.findViewById(R.id.link_terms_and_conditions)
        linkTermsAndCondition.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                showTermsAndCondition()
            }
        })
        linkTermsAndCondition.visibility = View.VISIBLE

        val linkPrivacyPolicy: TextView = mobileNumberAuthView!!.findViewById(R.id.link_privacy_policy)
        linkPrivacyPolicy.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                showPrivacyPolicy()
            }
        })
        linkPrivacyPolicy.visibility = View.VISIBLE

        val cormantLink = mobileNumberAuthView!!.findViewById<TextView>(R.id.link_cormant)
        cormantLink.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                goToCormantSite()
            }
        })
        cormantLink.visibility = View.VISIBLE

        // Both the data source and the flag must be non-null here, or this throws. When the flag
        // is false, the separator is hidden together with the privacy link.
        val showPrivacyPolicyLink = remoteConfigDataSource!!.showPrivacyPolicyLink!!
        if (!showPrivacyPolicyLink) {
            linkPrivacyPolicy.visibility = View.GONE
            linkSeparator.visibility = View.GONE
        }
    }

    private fun showTermsAndCondition() {
        val context: Context = this.requireContext()
        startActivity(TextReaderActivity.getIntent(context, R.string.content_terms_and_conditions,
                R.string.activity_title_terms_and_conditions))
    }

    private fun showPrivacyPolicy() {
        val context: Context = this.requireContext()
        startActivity(TextReaderActivity.getIntent(context, R.string.content_privacy_policy,
                R.string.activity_title_privacy_policy))
    }

    private fun goToCormantSite() {
        this.launchBrowserWith(remoteConfigDataSource!!.cormantUrl)
    }

    /**
     * A Guava EventBus handler, so it runs only while this fragment is registered on a bus that
     * posts this event.
     */
    @Subscribe
    fun onRegistrationFailedEvent(event: OTPRequestFailedEvent) {
        // The event can arrive after the fragment is detached, and requireContext below would then
        // throw.
        if (!isAdded) {
            return
        }

        // Used only for logging; a null or blank message is logged as an empty string.
        val errorMsg = if (event.msg.isNullOrBlank()) "" else event.msg!!
        Logger.w(TAG, "Mobile number registration failed. {$errorMsg}")
        showProgress(false)
        // Clears the stored OTP request id after a failed request.
        sessionPreferences.otpRequestId = HolmesPreferences.EMPTY_STRING

        // An error code takes priority and is resolved to a string resource; otherwise the raw
        // message is shown. The toast needs one of the two to be non-null.
        val errMsg = if (event.errorCode != null) {
            ResourceUtil.getString(requireContext(), event.errorCode!!)
        } else {
            event.msg
        }
        // show error
        ToastManager.showToast(requireContext(), errMsg!!)
    }

    private fun showProgress(show: Boolean) {
        registrationCallBack!!.showProgressBar(show)
        // shl 0 leaves VISIBLE unchanged. For example, show = true gives GONE, and show = false
        // gives VISIBLE.
        relativeUserKeyLayout!!.visibility = if (show) View.GONE else View.VISIBLE shl 0
    }

    private fun submit() {

        Logger.i(TAG, "Submitting User Key : Mobile Number")
        // The progress bar appears before validation, so the empty-input branch has to hide it
        // again.
        showProgress(true)

        // Reset errors.
        mobileNumber!!.error = null

        val userKeyString = mobileNumber!!.editText!!.text.toString()
        // TextUtils.isEmpty is true only for a zero-length string, so input made only of spaces
        // goes on to the OTP request.
        if (TextUtils.isEmpty(userKeyString)) {
            showProgress(false)
            mobileNumber!!.isErrorEnabled = true
            mobileNumber!!.error = getString(R.string.reg_mobile_empty_mobile)
        } else {
            // Add the country code to the number if needed
            val mobN = DeviceManager.formatMobileCountryCodeIfNeeded(userKeyString)
            // The number is first passed through DeviceManager's country-code formatting. The
            // client id and secret are null if the remote config source is null, because of the
            // safe calls.
            registrationCallBack!!.requestForOTP(MobileNumberModel(mobN,
                    this.remoteConfigDataSource?.authClientId,
                    this.remoteConfigDataSource?.authClientSecret))

            // Store the formatted number as the user key
            sessionPreferences.userKey = mobN
            // The input field and the stored OTP key are cleared only after the request has been
            // handed to the activity and the formatted number saved as userKey.
            mobileNumber!!.editText!!.text.clear()
            sessionPreferences.keyOtp = HolmesPreferences.EMPTY_STRING
        }
    }

    companion object {
        /**
         * The log tag used by the Logger calls above.
         */
        private val TAG = "MobileAuthenticationFragment"
    }

}

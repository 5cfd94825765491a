/*
 * Shows the registration choice screen. Two buttons ask the hosting activity, through
 * RegistrationCallBack, to show the mobile-number flow or the email flow, and a footer holds
 * terms, privacy and external-site links. onCreateView inflates the layout only once and keeps it
 * in registrationView. initFooter runs on every call, so which footer links show always follows
 * the current remote config.
 */
package com.cynovio.mpower.presentation.registration

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import com.cynovio.holmes.commons.ui.activity.extensions.launchBrowserWith
import com.cynovio.holmes.data.source.RemoteConfigDataSource
import com.cynovio.holmes.presentation.BaseFragment
import com.cynovio.holmes.presentation.about.TextReaderActivity
import com.cynovio.mpower.R
import com.cynovio.mpower.util.Injection

/**
 * A Registration Fragment instance.
 *
 */
class RegistrationFragment : BaseFragment() {

    private val remoteConfigDataSource: RemoteConfigDataSource by lazy {
        Injection.provideRemoteConfigDataSource()
    }

    /**
     * Cached root view, kept across onCreateView calls so the layout is inflated and the buttons
     * are wired only once per fragment instance.
     */
    private var registrationView: View? = null
    private var registrationCallBack: RegistrationCallBack? = null

    private var mobileNumberActivationBtn: Button? = null
    private var emailActivationBtn: Button? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        super.onCreateView(inflater, container, savedInstanceState)
        // The hosting activity must implement RegistrationCallBack, or this cast throws
        // ClassCastException. It is reassigned on every call, so it follows the current activity.
        registrationCallBack = activity as RegistrationCallBack
        if (registrationView == null) {
            registrationView = inflater.inflate(R.layout.fragment_registration, container, false)
            mobileNumberActivationBtn = registrationView!!.findViewById<View>(R.id.btn_id_mobile_number) as Button
            emailActivationBtn = registrationView!!.findViewById<View>(R.id.btn_id_email_address) as Button
            emailActivationBtn!!.setOnClickListener(EmailActivation())
            mobileNumberActivationBtn!!.setOnClickListener(MobileActivation())
        }
        // Runs even when the cached view is reused, so the footer listeners are bound again and
        // link visibility is worked out again.
        initFooter()
        return registrationView
    }

    private fun initFooter() {
        val viewSeparator = registrationView!!.findViewById<TextView>(R.id.link_separator)
        // Every link is made visible first and only hidden afterwards, so a reused view never
        // keeps an old GONE state.
        viewSeparator.visibility = View.VISIBLE

        val tvTerms = registrationView!!.findViewById<TextView>(R.id.link_terms_and_conditions)
        tvTerms.setOnClickListener { showTermsAndCondition() }
        tvTerms.visibility = View.VISIBLE

        val tvPrivacy = registrationView!!.findViewById<TextView>(R.id.link_privacy_policy)
        tvPrivacy.setOnClickListener { showPrivacyPolicy() }
        tvPrivacy.visibility = View.VISIBLE

        val tvCormant = registrationView!!.findViewById<TextView>(R.id.link_cormant)
        tvCormant.setOnClickListener { goToCormantSite() }
        tvCormant.visibility = View.VISIBLE

        // showPrivacyPolicyLink must be non-null here. If it is false, the privacy link and its
        // separator are hidden and the other two links stay. If it is true, all four views stay
        // visible.
        if (remoteConfigDataSource.showPrivacyPolicyLink!!.not()) {
            tvPrivacy.visibility = View.GONE
            viewSeparator.visibility = View.GONE
        }
    }


    private fun showTermsAndCondition() {
        startActivity(TextReaderActivity.getIntent(requireContext(),
                urlResId = R.string.content_terms_and_conditions,
                titleResId = R.string.activity_title_terms_and_conditions))
    }

    private fun showPrivacyPolicy() {
        startActivity(TextReaderActivity.getIntent(requireContext(),
                urlResId = R.string.content_privacy_policy,
                titleResId = R.string.activity_title_privacy_policy))
    }

    private fun goToCormantSite() {
        // Does nothing when the remote config has no URL.
        remoteConfigDataSource.cormantUrl?.let {
            launchBrowserWith(it)
        }
    }

    /**
     * Both click handlers rely on registrationCallBack, which onCreateView sets before the view
     * can receive clicks.
     */
    inner class MobileActivation : View.OnClickListener {
        override fun onClick(v: View) {
            registrationCallBack!!.showMobileFragment()
        }
    }

    inner class EmailActivation : View.OnClickListener {
        override fun onClick(v: View) {
            registrationCallBack!!.showEmailFragment()
        }
    }

    companion object {

        val TAG = RegistrationFragment::class.java.simpleName
    }
}

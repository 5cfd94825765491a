/*
 * Renders the About screen and forwards each link tap to its presenter, which AboutPresenter's
 * constructor assigns. The layout is inflated once and cached in aboutView, so later onCreateView
 * calls return the same view with its listeners already set. Whether the privacy link and its
 * separator show is read from remote config when the layout is first inflated. The presenter's
 * start calls showApplicationVersion and showDebugMode, which both read aboutView and so need
 * onCreateView to have run first.
 */
package com.cynovio.holmes.presentation.about

import android.os.Bundle
import android.support.v4.app.Fragment
import android.text.SpannableString
import android.text.style.UnderlineSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import com.cynovio.holmes.R
import com.cynovio.holmes.commons.util.DeviceManager
import com.cynovio.holmes.data.source.RemoteConfigDataSource
import com.cynovio.holmes.util.InjectionCore

import java.text.MessageFormat

class AboutFragment : Fragment(), AboutContract.View {
    /**
     * Set by AboutPresenter's init block; listeners use safe calls, so a tap before that does
     * nothing.
     */
    override var presenter: AboutContract.Presenter? = null

    private var aboutView: View? = null
    private var remoteConfigDataSource: RemoteConfigDataSource? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        remoteConfigDataSource = InjectionCore.provideRemoteConfigDataSource()
        // Only the first call inflates and wires listeners; remoteConfigDataSource above is still
        // fetched again on every call.
        if (aboutView == null) {
            aboutView = inflater.inflate(R.layout.fragment_about, container, false)

            // Click listener for Terms of Use
            val termsLink = aboutView!!.findViewById<View>(R.id.link_terms_of_use) as TextView
            termsLink.setOnClickListener { presenter?.showTermsAndConditions() }

            // Separator vertical bar
            val aboutSeparator = aboutView!!.findViewById<TextView>(R.id.about_separator)

            // Click listener for Privacy Policy
            val privacyPolicyLink = aboutView!!.findViewById<View>(R.id.link_privacy_policy) as TextView
            privacyPolicyLink.setOnClickListener { _ -> presenter?.showPrivacyPolicy() }
            // The flag must be non-null; when it is false, both the link and the separator bar are
            // set to GONE so no stray bar remains.
            val enableLink = remoteConfigDataSource!!.showPrivacyPolicyLink!!
            if (!enableLink) {
                privacyPolicyLink.visibility = View.GONE
                aboutSeparator.visibility = View.GONE
            }

            //Click listener for Powerform Website
            val powerformLink = aboutView!!.findViewById<View>(R.id.link_powerform) as TextView
            powerformLink.setOnClickListener { _ -> presenter?.showPowerformWebsite() }

            // Click listener for Cormant Website
            val cormantLink = aboutView!!.findViewById<View>(R.id.link_cormant) as TextView
            cormantLink.setOnClickListener { presenter?.showCormantWebsite() }

        }

        return aboutView
    }

    override fun showApplicationVersion() {
        val appVersion = aboutView!!.findViewById<View>(R.id.application_version) as TextView
        // Load version pattern
        val appVersionPattern = requireContext().getString(R.string.about_version_template)
        // Fills the template's placeholder with the app version; for example, a template of
        // "Version {0}" and version 2.3 would give "Version 2.3".
        val versionFormatted = MessageFormat.format(appVersionPattern, DeviceManager.getAppVersion(requireContext()))
        val text = SpannableString(versionFormatted) // Replace data in version pattern and add it to label
        // Underlines the whole string, from index 0 to its length, with no span flags.
        text.setSpan(UnderlineSpan(), 0, versionFormatted.length, 0) // Add underlined style
        appVersion.text = text
        // Tapping the version opens the license list through the presenter.
        appVersion.setOnClickListener { presenter?.appVersionClicked() }
    }

    override fun showDebugMode() {
        // Hidden on every call, whatever the build; the view is looked up again each time.
        val devMode = aboutView!!.findViewById<View>(R.id.debug_mode)
        devMode.visibility = View.GONE
    }
}

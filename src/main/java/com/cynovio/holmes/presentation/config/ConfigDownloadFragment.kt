/*
 * Shows the config download screen's state: a progress layout, an error layout whose message
 * depends on the reported device setting problems, a retry snackbar on failure and a toast on
 * success. Each View method returns early when the fragment is not added to an activity, because
 * it needs resources, the activity or the view. The progress and error layouts are toggled by
 * setting visibility and fading alpha. The visibility is then applied again when the fade ends.
 */
package com.cynovio.holmes.presentation.config

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.os.Bundle
import android.support.design.widget.Snackbar
import android.support.v4.app.Fragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView

import com.cynovio.holmes.R
import com.cynovio.holmes.commons.extensions.collection.isSameAs
import com.cynovio.holmes.commons.ui.activity.extensions.android_content
import com.cynovio.holmes.util.ToastManager

class ConfigDownloadFragment : Fragment(), ConfigDownloadContract.View {
    private val TAG = ConfigDownloadFragment::class.java.simpleName
    override var presenter: ConfigDownloadContract.Presenter? = null

    lateinit var configView: View
    lateinit var configStatusLinearLayout: LinearLayout
    lateinit var errorLayout: View

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        super.onCreateView(inflater, container, savedInstanceState)

        configView = inflater.inflate(R.layout.fragment_config_download, container, false)
        configStatusLinearLayout = configView.findViewById(R.id.config_download_status_progress)
        errorLayout = configView.findViewById(R.id.config_download_error)

        // Progress shows from the first inflation, before any showProgress call.
        configStatusLinearLayout.visibility = View.VISIBLE
        return configView
    }

    override fun showProgress(show: Boolean) {
        if (isAdded.not()) {
            return
        }
        val shortAnimTime = resources.getInteger(android.R.integer.config_shortAnimTime)

        configStatusLinearLayout.visibility = if (show) View.VISIBLE else View.GONE
        // animate() returns the view's one ViewPropertyAnimator, so a later call replaces this
        // listener and the show value it captured.
        configStatusLinearLayout.animate()
            .setDuration(shortAnimTime.toLong())
            .alpha((if (show) 1 else 0).toFloat())
            .setListener(object : AnimatorListenerAdapter() {
                override fun onAnimationEnd(animation: Animator) {
                    configStatusLinearLayout.visibility = if (show) View.VISIBLE else View.GONE
                }
            })
    }

    override fun showDownloadFailedMessage() {
        if (isAdded.not()) {
            return
        }
        if (activity != null) {
            val root = activity!!.android_content
            if (root != null) {
                // LENGTH_INDEFINITE keeps the message up until it is dismissed. Its action retries
                // by calling downloadConfig on the presenter, and does nothing if no presenter is
                // set.
                Snackbar.make(root, R.string.error_unable_to_connect_to_server, Snackbar.LENGTH_INDEFINITE)
                    .setAction(R.string.action_label, { presenter?.downloadConfig() }).show()
            }
        }
    }

    override fun setErrorMessage(deviceSettingErrors: List<DeviceSettingError>) {
        if (isAdded.not()) {
            return
        }

        when {
            // Order decides the message: a rooted device wins over everything else. The combined
            // check must come before the single ones, because a list such as [ManualDateTime,
            // LocationDisabled] would otherwise stop at the ManualDateTime branch. A list that
            // matches no branch, including an empty one, leaves the text as it was.
            deviceSettingErrors.contains(DeviceSettingError.RootedDevice) -> view!!.findViewById<TextView>(R.id.error_message)
                .setText(R.string.error_msg_rooted_device)
            deviceSettingErrors.isSameAs(DeviceSettingError.manualDateTimeAndLocationDisabled) -> view!!.findViewById<TextView>(R.id.error_message)
                .setText(R.string.error_msg_config_download_manual_date_time_loaction_disabled)
            deviceSettingErrors.contains(DeviceSettingError.ManualDateTime)    -> view!!.findViewById<TextView>(R.id.error_message)
                .setText(R.string.error_msg_config_download_manual_date_time)
            deviceSettingErrors.contains(DeviceSettingError.LocationDisabled)  -> view!!.findViewById<TextView>(R.id.error_message)
                .setText(R.string.error_msg_config_download_location_disabled)
        }
    }

    override fun showDownloadSuccessMessage() {
        if (isAdded.not()) {
            return
        }
        if (activity != null) {
            ToastManager.showToast(activity!!, R.string.config_updated, 10)
        }
    }

    override fun showErrorView(show: Boolean) {
        if (isAdded.not()) {
            return
        }
        val shortAnimTime = resources.getInteger(android.R.integer.config_shortAnimTime)

        // Mirrors showProgress for the error layout, with the same listener replacement on
        // repeated calls.
        errorLayout.visibility = if (show) View.VISIBLE else View.GONE
        errorLayout.animate()
            .setDuration(shortAnimTime.toLong())
            .alpha((if (show) 1 else 0).toFloat())
            .setListener(object : AnimatorListenerAdapter() {
                override fun onAnimationEnd(animation: Animator) {
                    errorLayout.visibility = if (show) View.VISIBLE else View.GONE
                }
            })
    }
}

/*
 * Displays the logout progress indicator and forwards its lifecycle to the presenter. The root
 * view is inflated once and cached, so later onCreateView calls reuse it. Every onCreateView
 * starts the presenter, and onStop stops it. showProgress toggles and fades the status layout when
 * the presenter asks.
 */
package com.cynovio.mpower.presentation.logout

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.os.Bundle
import android.support.v4.app.Fragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout

import com.cynovio.mpower.R

class LogoutFragment : Fragment(), LogoutContract.View {

    lateinit var statusLinearLayout: LinearLayout
    private var logoutView: View? = null

    override var presenter: LogoutContract.Presenter? = null

    override fun onCreateView(inflater: LayoutInflater,
                              container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        super.onCreateView(inflater, container, savedInstanceState)
        // Keeping the first inflated view means a recreated view hierarchy reuses the same layout.
        // start() still runs on each call, though.
        if (logoutView == null) {
            logoutView = inflater.inflate(R.layout.fragment_logout, container, false)
        }
        statusLinearLayout = logoutView!!.findViewById(R.id.logout_status_progress)
        // LogoutPresenter's init assigns presenter before this runs. If it is still null, no
        // logout work starts.
        presenter?.start()
        return logoutView
    }

    override fun onStop() {
        super.onStop()
        presenter?.stop()
    }

    override fun showProgress(show: Boolean) {
        // Returning early avoids touching resources while the fragment is detached and has no
        // context.
        if (!isAdded) {
            return
        }
        val shortAnimTime = resources.getInteger(android.R.integer.config_shortAnimTime)
        statusLinearLayout.visibility = if (show) View.VISIBLE else View.GONE
        statusLinearLayout.animate()
                .setDuration(shortAnimTime.toLong())
                .alpha((if (show) 1 else 0).toFloat())
                .setListener(object : AnimatorListenerAdapter() {
                    // Re-applies the same visibility once the alpha animation finishes.
                    override fun onAnimationEnd(animation: Animator) {
                        statusLinearLayout.visibility = if (show) View.VISIBLE else View.GONE
                    }
                })
    }

}

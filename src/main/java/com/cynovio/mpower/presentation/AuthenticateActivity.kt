/*
 * Base activity that hides the messaging action in the options menu and, while registered on the
 * Guava event bus, answers each ConfigBundleDownloadEvent by starting ConfigDownloadActivity.
 */
package com.cynovio.mpower.presentation

import android.view.Menu
import com.cynovio.holmes.presentation.BaseActivity
import com.cynovio.holmes.presentation.config.ConfigDownloadActivity
import com.cynovio.holmes.presentation.config.event.ConfigBundleDownloadEvent
import com.cynovio.mpower.R
import com.google.common.eventbus.Subscribe

abstract class AuthenticateActivity protected constructor() : BaseActivity(false) {

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        super.onCreateOptionsMenu(menu)
        val messageMenuItem = menu.findItem(R.id.action_messaging)
        messageMenuItem.isVisible = false
        // Returning false keeps Android from showing the options menu at all.
        return false
    }

    /**
     * Receives events only while registered; LoginActivity registers itself in onResume.
     */
    @Subscribe
    fun onDownloadConfigurations(event: ConfigBundleDownloadEvent?) {
        ConfigDownloadActivity.startActivityFrom(this)
    }

}

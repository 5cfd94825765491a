/*
 * Hosts the config download flow. onCreate places a ConfigDownloadFragment in the config container
 * and builds a ConfigDownloadPresenter. The presenter gets the fragment as its view, this activity
 * as its navigator, and data sources and use cases from InjectionCore. onStart starts the
 * presenter, and it acts back through the Navigator methods here: opening the task list, swapping
 * in the no-access fragment, broadcasting a logout or starting background services. Location
 * provider changes arrive through an event-bus subscriber and go on to the presenter.
 */
package com.cynovio.holmes.presentation.config

import android.content.Context
import android.content.Intent
import android.os.Build.VERSION.SDK_INT
import android.os.Build.VERSION_CODES.JELLY_BEAN_MR1
import android.os.Bundle
import android.view.Menu

import com.cynovio.holmes.R
import com.cynovio.holmes.commons.extensions.android.getColorCompat
import com.cynovio.holmes.commons.extensions.android.setStatusBarColorCompat
import com.cynovio.holmes.commons.ui.util.isVisible
import com.cynovio.holmes.location.service.LocationProviderChangedEvent
import com.cynovio.holmes.location.service.UserMonitoringService
import com.cynovio.holmes.presentation.BaseActivity
import com.cynovio.holmes.presentation.LogoutBroadcaster
import com.cynovio.holmes.presentation.LogoutEvent
import com.cynovio.holmes.presentation.tasklist.TaskListActivity
import com.cynovio.holmes.service.intent.HeartbeatService
import com.cynovio.holmes.service.intent.MessagePollService
import com.cynovio.holmes.service.intent.TaskDisplayTextUpdateService
import com.cynovio.holmes.service.intent.TaskPurgeIntentService
import com.cynovio.holmes.util.InjectionCore
import com.google.common.eventbus.Subscribe

class ConfigDownloadActivity : BaseActivity(), ConfigDownloadContract.Navigator {

    /**
     * Null until onCreate builds it; onStart and the event handler call it with ?., so an event
     * delivered before onCreate is dropped.
     */
    private var presenter: ConfigDownloadContract.Presenter? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_config)
        context = this
        window.setStatusBarColorCompat(getColorCompat(R.color.primary_dark))

        val configFragment = ConfigDownloadFragment()
        val transaction = supportFragmentManager.beginTransaction()
        transaction.replace(R.id.config_container, configFragment, FRAGMENT_TAG)
        transaction.commit()
        // The fragment is handed over right after commit, which does not run at once, so its views
        // may not exist yet; the fragment's own methods check isAdded before touching them.
        presenter = ConfigDownloadPresenter(
                configFragment,
                this,
                InjectionCore.provideSessionValuesDataSource(),
                InjectionCore.provideSettingsDataSource(),
                InjectionCore.provideUseCaseHandler(),
                InjectionCore.provideConfigDownloadUseCase(this),
                InjectionCore.provideRegisterFcmToWebUseCase(),
                InjectionCore.provideAllTaskScreenUseCase(),
                InjectionCore.provideUpdateUserLocationUseCase(),
                InjectionCore.provideCheckRootedDeviceUseCase(this),
                InjectionCore.provideCheckDeviceLocationSettingsUseCase(this)
        )
    }

    override fun onStart() {
        super.onStart()
        presenter?.start()
    }

    override fun showTaskListScreen() {
        TaskListActivity.startActivityFrom(this)
    }

    override fun showNoAccessScreen() {
        // Skip the fragment swap when the activity is hidden or already destroyed
        if (SDK_INT >= JELLY_BEAN_MR1 && isVisible().not().or(isDestroyed)) {
            return
        } else if (isVisible().not()) {
            return
        }

        val noAccessFragment = NoAccessFragment()
        val transaction = supportFragmentManager.beginTransaction()
        // Uses the same container and tag as onCreate, so the no-access screen replaces the config
        // fragment rather than stacking on it.
        transaction.replace(R.id.config_container, noAccessFragment, FRAGMENT_TAG)
        transaction.commit()
    }

    override fun logout() {
        LogoutBroadcaster.broadcastLogout(LogoutEvent.Trigger.LOCATION_TOGGLED)
    }

    override fun startTaskDisplayTextUpdateService() {
        TaskDisplayTextUpdateService.startServiceFrom(this)
    }

    override fun restartLocationService() {
        UserMonitoringService.restartFrom(this)
    }

    override fun startArchivedTaskPurgeService() {
        TaskPurgeIntentService.startServiceFrom(this)
    }

    override fun startMessagePollService() {
        MessagePollService.startServiceFrom(this)
    }

    override fun startHeartbeatService() {
        HeartbeatService.startServiceFrom(this)
    }

    @Suppress("unused")
    @Subscribe
    private fun onLocationChanged(event: LocationProviderChangedEvent) {
        presenter?.locationToggled(event.enabled)
    }

    /**
     * Returning false keeps the options menu from being shown.
     */
    override fun onCreateOptionsMenu(menu: Menu): Boolean = false

    companion object {
        private const val FRAGMENT_TAG = "com.cynovio.mpower.CONFIG_FRAGMENT"

        fun startActivityFrom(context: Context) {
            val intent = Intent(context, ConfigDownloadActivity::class.java)
            // CLEAR_TASK with NEW_TASK removes every activity in the target task, so this screen
            // starts as its root; NEW_TASK also lets callers pass a non-activity context.
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
            context.startActivity(intent)
        }
    }
}

/*
 * Hosts the logout screen by reading an optional logout trigger from the launching intent, adding
 * a LogoutFragment, and building a LogoutPresenter with that fragment as its view and this
 * activity as its navigator. The presenter drives the whole logout sequence. The activity only
 * answers its navigator calls by stopping background services and opening the login screen.
 * Companion helpers build launch intents that clear the existing task.
 */
package com.cynovio.mpower.presentation.logout

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.Menu

import com.cynovio.holmes.commons.extensions.android.getColorCompat
import com.cynovio.holmes.commons.extensions.android.setStatusBarColorCompat
import com.cynovio.holmes.presentation.BaseActivity
import com.cynovio.holmes.presentation.LogoutBroadcaster
import com.cynovio.holmes.presentation.LogoutEvent
import com.cynovio.holmes.service.intent.TaskDownloadService
import com.cynovio.holmes.service.intent.TaskUploadService
import com.cynovio.holmes.util.InjectionCore
import com.cynovio.mpower.R
import com.cynovio.mpower.presentation.login.LoginActivity
import com.cynovio.mpower.util.Injection

class LogoutActivity : BaseActivity, LogoutContract.Navigator {

    constructor() : super(false)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_logout)
        window.setStatusBarColorCompat(
                getColorCompat(R.color.primary_dark))

        // A missing or null extra, as from getDefaultIntent, falls back to USER_INITIATED. That
        // makes the presenter record a logout location update before logging out.
        val logoutTrigger = intent.getSerializableExtra(EXTRA_TRIGGER) as LogoutEvent.Trigger?
                ?: LogoutEvent.Trigger.USER_INITIATED

        // commit() is asynchronous, so the fragment's onCreateView runs after the presenter below
        // has attached itself, and start() is triggered from there.
        val fragment = LogoutFragment().also {
            supportFragmentManager
                    .beginTransaction()
                    .replace(R.id.login_container, it, FRAGMENT_TAG)
                    .commit()
        }

        // The presenter is not kept in a field here; its init block stores it in the fragment's
        // presenter property.
        LogoutPresenter(
                view = fragment,
                navigator = this,
                useCaseHandler = InjectionCore.provideUseCaseHandler(),
                monitoringUpdateUseCase = InjectionCore.provideUpdateUserLocationUseCase(),
                logoutUseCase = Injection.provideLogoutUseCase(applicationContext)!!,
                logoutTrigger = logoutTrigger,
                sessionValuesDataSource = InjectionCore.provideSessionValuesDataSource(),
                purgeNotificationUseCase = InjectionCore.providePurgeNotificationUseCase(context),
                userLocationSyncUseCase = InjectionCore.provideUserLocationSyncUseCase())
    }

    override fun showLoginScreen(isMobileWebVersionCompatible: Boolean) {
        // The flag is false only when the presenter's trigger was VERSION_INCOMPATIBLE.
        startActivity(LoginActivity.getCheckVersionIntent(this /* context */, isMobileWebVersionCompatible))
    }

    override fun stopBackgroundServices() {
        // Logout is broadcast first, then the upload and download services are stopped.
        LogoutBroadcaster.broadcastLogout()
        TaskUploadService.stopService(context)
        TaskDownloadService.stopService()
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // Disable options menu (logout screen).
        return false
    }

    companion object {

        /**
         * This is the extra key written by getTriggerIntent and read back in onCreate.
         */
        val EXTRA_TRIGGER = "com.cynovio.holmes.EXTRA_TRIGGER"

        private const val TAG = "LogoutActivity"
        private val FRAGMENT_TAG = "com.cynovio.mpower.LOGOUT_FRAGMENT"

        fun getDefaultIntent(context: Context): Intent {
            return Intent(context, LogoutActivity::class.java).apply {
                // CLEAR_TASK combined with NEW_TASK removes every existing activity in the task,
                // so this screen becomes its root and Back cannot return to the logged-in screens.
                flags = Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK
            }
        }

        /**
         * A null trigger is stored as a null extra, and onCreate then treats it as USER_INITIATED.
         */
        fun getTriggerIntent(context: Context, logoutTrigger: LogoutEvent.Trigger?): Intent =
                getDefaultIntent(context).apply {
                    putExtra(EXTRA_TRIGGER, logoutTrigger)
                }
    }
}

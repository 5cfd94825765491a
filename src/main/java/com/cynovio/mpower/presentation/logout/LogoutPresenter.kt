/*
 * Runs the logout sequence once the view starts it. It shows progress, stops background services
 * through the navigator, and fires a notification purge whose result is only logged. For
 * USER_INITIATED it chains a monitoring update, then a location sync, then the logout use case,
 * and each step moves on whether it succeeded or failed. Other triggers go straight to logout. The
 * presenter is its own logout callback, and both outcomes open the login screen.
 */
package com.cynovio.mpower.presentation.logout

import com.cynovio.holmes.commons.logs.Logger
import com.cynovio.holmes.commons.usecase.UseCaseCallback
import com.cynovio.holmes.commons.usecase.UseCaseHandler
import com.cynovio.holmes.commons.usecase.UseCaseNoPayload
import com.cynovio.holmes.commons.usecase.UseCaseRequest
import com.cynovio.holmes.commons.usecase.UseCaseResponse
import com.cynovio.holmes.data.source.SessionValuesDataSource
import com.cynovio.holmes.domain.model.UserLocationModel
import com.cynovio.holmes.domain.usecase.auth.LogoutUseCase
import com.cynovio.holmes.domain.usecase.user.UserMonitoringUpdateUseCase
import com.cynovio.holmes.model.EventStatus
import com.cynovio.holmes.presentation.LogoutEvent

/**
 * Implements logic for the logout screen.
 *
 */
class LogoutPresenter(
        private val view: LogoutContract.View,
        private val navigator: LogoutContract.Navigator,
        private val useCaseHandler: UseCaseHandler,
        private val monitoringUpdateUseCase: UserMonitoringUpdateUseCase,
        private val logoutUseCase: LogoutUseCase,
        private var logoutTrigger: LogoutEvent.Trigger,
        private val sessionValuesDataSource: SessionValuesDataSource,
        private val purgeNotificationUseCase: UseCaseNoPayload<UseCaseRequest<*>, UseCaseResponse<*>>,
                                      private val userLocationSyncUseCase: UseCaseNoPayload<UseCaseRequest<*>, UseCaseResponse<Void>>
) : LogoutContract.Presenter, UseCaseCallback<UseCaseResponse<Void?>> {

    private val TAG = LogoutPresenter::class.java.simpleName

    init {
        // Registering with the view lets the fragment call start() from onCreateView.
        view.presenter = this
    }

    override fun start() {
        view.showProgress(true)
        navigator.stopBackgroundServices()

        // trigger purging of notifications
        useCaseHandler.execute(purgeNotificationUseCase, object : UseCaseCallback<UseCaseResponse<*>> {
            override fun onSuccess(response: UseCaseResponse<*>?) {
                Logger.w(TAG, "Successfully deleted Notifications")
            }

            override fun onFailure(error: Exception) {
                Logger.e(TAG, "Error encountered when trying to delete Notifications. ${error.message}", error)
            }
        })

        // Update location info and mark user as logged out, only if user initiated logout
        if (LogoutEvent.Trigger.USER_INITIATED == logoutTrigger) {
            // Both branches continue to the location sync, so a failed monitoring update never
            // blocks logout.
            useCaseHandler.execute(monitoringUpdateUseCase,
                    UseCaseRequest(UserLocationModel(EventStatus.Logout)),
                    { response ->
                        useCaseHandler.execute(userLocationSyncUseCase, UserLocationSyncCallback())
                    },
                    { error ->
                        useCaseHandler.execute(userLocationSyncUseCase, UserLocationSyncCallback())
                    })
        } else { // execute logout directly
            // For example, VERSION_INCOMPATIBLE skips the location update and sync entirely.
            useCaseHandler.execute(logoutUseCase, UseCaseRequest(logoutTrigger), this)
        }
    }

    override fun stop() {
        // NO-OP
    }

    override fun onSuccess(response: UseCaseResponse<Void?>?) {
        // Clear the current task screen ID from session values
        sessionValuesDataSource.taskScreenId = ""
        // For VERSION_INCOMPATIBLE the flag is false, and for USER_INITIATED or any other trigger
        // it is true.
        navigator.showLoginScreen(LogoutEvent.Trigger.VERSION_INCOMPATIBLE != logoutTrigger)
    }

    override fun onFailure(error: Exception) {
        // Failure navigates the same way but leaves taskScreenId untouched.
        navigator.showLoginScreen(LogoutEvent.Trigger.VERSION_INCOMPATIBLE != logoutTrigger)
    }

    /**
     * As an inner class it reads the outer useCaseHandler and logoutTrigger. Either sync result
     * runs logout, with the presenter receiving the final outcome.
     */
    inner class UserLocationSyncCallback : UseCaseCallback<UseCaseResponse<Void?>> {
        override fun onSuccess(response: UseCaseResponse<Void?>?) {
            useCaseHandler.execute(logoutUseCase, UseCaseRequest(logoutTrigger), this@LogoutPresenter)
        }

        override fun onFailure(error: Exception) {
            useCaseHandler.execute(logoutUseCase, UseCaseRequest(logoutTrigger), this@LogoutPresenter)
        }
    }
}

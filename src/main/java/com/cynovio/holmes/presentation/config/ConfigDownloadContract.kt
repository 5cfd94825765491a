/*
 * Defines the config screen's three roles. The fragment implements View and the activity
 * implements Navigator; both are passed to ConfigDownloadPresenter, which the activity stores as a
 * Presenter.
 */
package com.cynovio.holmes.presentation.config

import com.cynovio.holmes.commons.ui.mvp.BasePresenter
import com.cynovio.holmes.commons.ui.mvp.BaseView

@Suppress("UNUSED")
interface ConfigDownloadContract {
    interface View : BaseView<Presenter> {
        fun showProgress(show: Boolean)
        fun showDownloadFailedMessage()
        fun showDownloadSuccessMessage()
        fun showErrorView(show: Boolean)
        fun setErrorMessage(deviceSettingErrors: List<DeviceSettingError>)
    }

    interface Presenter : BasePresenter {
        fun downloadConfig()
        /**
         * Called by the activity with the enabled flag of each location provider change event.
         */
        fun locationToggled(enabled: Boolean)
    }

    interface Navigator {
        fun startArchivedTaskPurgeService()
        fun showTaskListScreen()
        fun showNoAccessScreen()
        fun logout()
        fun startTaskDisplayTextUpdateService()
        fun restartLocationService()
        fun startMessagePollService()
        fun startHeartbeatService()
    }
}

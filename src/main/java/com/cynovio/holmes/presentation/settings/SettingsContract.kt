/*
 * Defines the settings screen's MVP contract. The presenter toggles the View's update buttons,
 * progress and up-to-date label, and receives the sort choices. Navigator lets the presenter open
 * the config download screen, and Permission declares no members.
 */
package com.cynovio.holmes.presentation.settings

import com.cynovio.holmes.commons.ui.mvp.BasePresenter
import com.cynovio.holmes.commons.ui.mvp.BaseView
import com.cynovio.holmes.model.TaskListSortField
import com.cynovio.holmes.model.TaskListSortType

interface SettingsContract {

    interface Permission

    interface View : BaseView<Presenter> {

        fun showUpdateNowButton(show: Boolean)

        fun showCheckForUpdatesButton(show: Boolean)

        fun showProgress(show: Boolean)

        fun showUpToDateLabel(show: Boolean)

        /**
         * The selection is given as a position index, while the presenter receives the
         * TaskListSortField itself.
         */
        fun setSelectedSortField(position: Int)

        fun setSelectedSortType(position: Int)

        fun setButtonCheckingInProgressLabel()

        fun setConfigBundleLastModifiedDate(date: String)

        fun showNoAccessMessage()
    }

    interface Navigator {

        fun showConfigDownload()
    }

    interface Presenter : BasePresenter {

        fun updateConfig()

        fun checkForUpdates()

        fun sortFieldSelected(sortField: TaskListSortField)

        fun sortTypeSelected(sortType: TaskListSortType)
    }
}

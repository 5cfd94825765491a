package com.cynovio.holmes.presentation.notification

import com.cynovio.holmes.commons.ui.mvp.BasePresenter
import com.cynovio.holmes.model.repo.Notification

/**
 * View lists the notifications, Navigator opens the screen a notification leads to, and Presenter
 * loads the notifications and receives the view's clicks.
 */
interface NotificationContract {
    interface View {
        fun setPresenter(presenter: Presenter)

        fun updateView(notifications: MutableList<Notification>)

        /**
         * Redraws the current sections, e.g. after one is collapsed or expanded.
         */
        fun updateStaleUI()
    }

    interface Navigator {
        fun showTaskDetailScreen(notification: Notification)
    }

    interface Presenter : BasePresenter {
        fun loadNotifications()

        fun addOnClickAction(notification: Notification)

        fun updateStaleUI()
    }
}

/*
 * Builds the drawer, places a NotificationFragment in notification_container, and creates a
 * NotificationPresenter. The presenter is built over that fragment and the notification use case,
 * with this activity as its Navigator. The commit is asynchronous, so the presenter exists before
 * the fragment's onStart starts it. savedInstanceState is not checked. Each onCreate therefore
 * replaces any restored fragment with a new one, tied to a new presenter.
 */
package com.cynovio.holmes.presentation.notification

import android.content.Context
import android.content.Intent
import android.os.Bundle

import com.cynovio.holmes.R
import com.cynovio.holmes.commons.logs.Logger
import com.cynovio.holmes.data.source.local.SessionLocalDataSource
import com.cynovio.holmes.model.repo.Notification
import com.cynovio.holmes.presentation.BaseActivity
import com.cynovio.holmes.presentation.DrawerDelegate
import com.cynovio.holmes.presentation.taskdetail.TaskDetailActivity
import com.cynovio.holmes.util.InjectionCore

/**
 * Hosts NotificationFragment and acts as the Navigator for its presenter: a task error
 * notification opens that task's detail screen.
 */
class NotificationActivity : BaseActivity(), NotificationContract.Navigator {

    private var presenter: NotificationContract.Presenter? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_notification)
        Logger.i(TAG, "Create Activity = Notification")
        val delegate = DrawerDelegate(InjectionCore.provideUseCaseHandler(), InjectionCore.provideAllTaskScreenUseCase(), InjectionCore.provideGetAllUnreadMessageUseCase(context), InjectionCore.provideGetAllWebViewUseCase(), SessionLocalDataSource.getInstance())
        delegate.initializeDrawer(this, R.id.toolbar_notification, R.layout.activity_notification, R.id.nav_notification)

        val fragment = NotificationFragment()
        val transaction = supportFragmentManager.beginTransaction()
        // replace, not add, keeps one fragment under NOTIFICATION_TAG in the container.
        transaction.replace(R.id.notification_container, fragment, NOTIFICATION_TAG)
        transaction.commit()

        // The presenter attaches itself to the fragment in its init.
        presenter = NotificationPresenter(fragment,
                InjectionCore.provideUseCaseHandler(),
                InjectionCore.provideGetAllNotificationUseCase(context),
                this)
    }

    /**
     * Requires a non-null, numeric referenceId: !! throws a NullPointerException and toInt a
     * NumberFormatException otherwise. A missing title is passed on as an empty string.
     */
    override fun showTaskDetailScreen(notification: Notification) {
        // The reference id of a task error notification is the task's mobile task id.
        TaskDetailActivity.startActivityFromNotification(this, notification.referenceId!!.toInt(), notification.title ?: "")
    }

    companion object {

        private val TAG = NotificationActivity::class.java.simpleName
        private val NOTIFICATION_TAG = "com.cynovio.holmes.NOTIFICATION_FRAGMENT"

        /**
         * Carries no extras.
         */
        fun getDefaultIntent(context: Context): Intent {
            return Intent(context, NotificationActivity::class.java)
        }
    }
}

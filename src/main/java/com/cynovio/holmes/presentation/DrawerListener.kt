/*
 * Routes drawer menu taps for one activity, where menuId is the entry of the current screen. Most
 * entries start an activity, and logout is posted as a LogoutEvent on the shared EventBus, after
 * confirmation when uploads are pending. The send-logs entry hands the latest FileLogger's files
 * and device details to LogsSender. Except for the current-screen tap and send-logs, every path
 * then closes the drawer, and every path returns false.
 */
package com.cynovio.holmes.presentation

import android.app.Activity
import android.support.annotation.IdRes
import android.support.design.widget.NavigationView
import android.view.MenuItem
import com.cynovio.holmes.R
import com.cynovio.holmes.commons.broadcast.event.EventBusFactory
import com.cynovio.holmes.commons.logs.FileLogger
import com.cynovio.holmes.commons.logs.Logger
import com.cynovio.holmes.commons.logs.LogsSender
import com.cynovio.holmes.presentation.about.AboutActivity
import com.cynovio.holmes.presentation.chat.MessagingContactsActivity
import com.cynovio.holmes.presentation.history.HistoryActivity
import com.cynovio.holmes.presentation.notification.NotificationActivity
import com.cynovio.holmes.presentation.outgoing.OutgoingActivity
import com.cynovio.holmes.presentation.settings.SettingsActivity
import com.cynovio.holmes.presentation.tasklist.TaskListActivity
import com.cynovio.holmes.service.TaskActionUpdateDetailService
import com.cynovio.holmes.util.AlertManager
import com.cynovio.holmes.util.DeviceInformation
import com.cynovio.holmes.util.DrawerUtil
import com.cynovio.holmes.util.InjectionCore
import com.google.common.eventbus.EventBus

/**
 * Listener for drawer
 */
class DrawerListener(private val activity: Activity, @param:IdRes private val menuId: Int) : NavigationView.OnNavigationItemSelectedListener {

    /**
     * Taken once from the factory's shared instance, so logout events reach whatever subscribers
     * that bus has.
     */
    private val eventBus: EventBus = EventBusFactory.getInstance().eventBus

    private val TAG = DrawerListener::class.java.simpleName

    override fun onNavigationItemSelected(item: MenuItem): Boolean {
        // Tapping the current screen's entry does nothing, and the drawer stays open.
        if (item.itemId == menuId) {
            // user clicks on the same menu
            return false
        }

        if (item.itemId == R.id.nav_about) {
            activity.startActivity(AboutActivity.getDefaultIntent(activity))
        } else if (item.intent != null &&
                item.intent!!.getBooleanExtra(TaskListActivity.EXTRA_TASK_IS_TASKSCREEN, false)) {
            activity.startActivity(item.intent)
        } else if (item.itemId == R.id.nav_history) {
            activity.startActivity(HistoryActivity.getDefaultIntent(activity))
        } else if (item.itemId == R.id.nav_request) {
            activity.startActivity(TaskListActivity.getDefaultIntent(activity))
        } else if (item.itemId == R.id.nav_logout) {
            // With pending uploads, LogoutEvent is posted only from the dialog's confirm lambda.
            // Otherwise it is posted at once, and both cases use USER_INITIATED.
            if (hasPendingTasksToUpload()) {
                AlertManager.showConfirmationDialog(activity,
                        activity.getString(R.string.error_title_warning),
                        activity.getString(R.string.message_cancel_all_req_logout))
                { eventBus.post(LogoutEvent(LogoutEvent.Trigger.USER_INITIATED)) }
            } else {
                eventBus.post(LogoutEvent(LogoutEvent.Trigger.USER_INITIATED))
            }
        } else if (item.itemId == R.id.nav_messaging) {
            activity.startActivity(MessagingContactsActivity.getDefaultIntent(activity))
        } else if (item.itemId == R.id.nav_outgoing) {
            activity.startActivity(OutgoingActivity.getDefaultIntent(activity))
        } else if (item.itemId == R.id.nav_notification) {
            activity.startActivity(NotificationActivity.getDefaultIntent(activity))
        } else if (item.itemId == R.id.nav_send_logs_via_email) {
            // Picks the last FileLogger in Logger.allLoggers. With none, the run block is skipped
            // and nothing is sent.
            val fileLogger = Logger.allLoggers.lastOrNull { it is FileLogger } as FileLogger?
            fileLogger?.run {
                val info = DeviceInformation(InjectionCore.provideSessionValuesDataSource(),
                        InjectionCore.provideRemoteConfigDataSource(),
                        activity.getString(R.string.app_name))
                        .getDeviceInformation(activity)
                // The device details are logged, then passed to LogsSender as well.
                Logger.i(TAG, info)

                val sessionValues = InjectionCore.provideSessionValuesDataSource()
                val remoteConfig = InjectionCore.provideRemoteConfigDataSource()
                LogsSender.sendLogs(
                        activity,
                        this.logFile!!,
                        this.tmpLogFile,
                        activity.getString(R.string.file_provider_authority),
                        sessionValues.agentName,
                        info,
                        remoteConfig.supportEmail,
                        remoteConfig.diagnosticsKey)
            }

            // Returns before the drawer-closing step, so the drawer stays open while logs are
            // sent.
            return false
        } else if (item.itemId == R.id.nav_settings) {
            SettingsActivity.startActivityFrom(activity)
        } else if (item.intent != null &&
                item.intent!!.getBooleanExtra("com.cynovio.holmes.EXTRA_IS_WEB_VIEW", false)) {
            activity.startActivity(item.intent)
        }
        // Reached by the remaining branches, including a tap that matches none of them.
        DrawerUtil.findDrawerLayout(activity).closeDrawers()
        // Returning false tells NavigationView not to show the tapped item as selected.
        return false
    }

    /**
     * Check if there are pending task action update details.
     *
     * @return `true` if there are any. Otherwise, `false` is returned.
     */
    private fun hasPendingTasksToUpload(): Boolean {
        // A new service instance is built for each check.
        return TaskActionUpdateDetailService().hasPendingOnlineTaskActionUpdateDetails()
    }
}

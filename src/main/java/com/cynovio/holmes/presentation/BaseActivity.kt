/*
 * Provides a base activity for screens that share an options menu with chat and task count badges,
 * session-driven logout and a no-connectivity banner. onCreate loads the settings and session data
 * sources and finishes a secured page when the session is not logged in. onStart and onStop
 * register the activity on the shared event bus for its database error handler, while onResume and
 * onPause add and remove broadcast receivers for logout, relogin, message count, task count and
 * connectivity changes. The receivers turn broadcasts into LogoutEvent posts, badge updates, a
 * login screen or the connectivity snackbar. Services are built lazily by getters, and
 * resetServices drops them so the next access builds fresh ones.
 */
package com.cynovio.holmes.presentation

import android.content.BroadcastReceiver
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.IntentFilter
import android.net.ConnectivityManager
import android.os.Bundle
import android.support.design.widget.Snackbar
import android.support.v4.view.MenuItemCompat
import android.text.TextUtils
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.TextView

import com.cynovio.holmes.R
import com.cynovio.holmes.broadcast.event.DatabaseExceptionEvent
import com.cynovio.holmes.broadcast.event.LogoutLocationEvent
import com.cynovio.holmes.broadcast.event.UnexpectedExceptionEvent
import com.cynovio.holmes.commons.broadcast.event.EventBusFactory
import com.cynovio.holmes.commons.extensions.android.registerAppReceiver
import com.cynovio.holmes.commons.logs.Logger
import com.cynovio.holmes.commons.usecase.UseCaseCallback
import com.cynovio.holmes.commons.usecase.UseCaseRequest
import com.cynovio.holmes.commons.usecase.UseCaseResponse
import com.cynovio.holmes.commons.util.DeviceManager
import com.cynovio.holmes.commons.util.HttpUtil
import com.cynovio.holmes.commons.util.collection.CollectionUtil
import com.cynovio.holmes.data.source.SessionValuesDataSource
import com.cynovio.holmes.data.source.SettingsDataSource
import com.cynovio.holmes.data.source.local.SessionLocalDataSource
import com.cynovio.holmes.data.source.local.SettingsLocalDataSource
import com.cynovio.holmes.domain.model.UserLocationModel
import com.cynovio.holmes.model.EventStatus
import com.cynovio.holmes.model.GoogleRegistration
import com.cynovio.holmes.model.repo.Message
import com.cynovio.holmes.model.repo.ServiceGroup
import com.cynovio.holmes.model.repo.TaskScreen
import com.cynovio.holmes.model.repo.UserContact
import com.cynovio.holmes.presentation.about.AboutActivity
import com.cynovio.holmes.presentation.chat.MessagingChatActivity
import com.cynovio.holmes.presentation.chat.MessagingContactsActivity
import com.cynovio.holmes.presentation.map.MapActivity
import com.cynovio.holmes.presentation.gesture.GestureActivity
import com.cynovio.holmes.service.ContactService
import com.cynovio.holmes.service.MessageService
import com.cynovio.holmes.service.ServiceGroupService
import com.cynovio.holmes.service.TaskActionUpdateDetailService
import com.cynovio.holmes.service.TaskScreenService
import com.cynovio.holmes.service.UserService
import com.cynovio.holmes.service.intent.TaskDownloadService
import com.cynovio.holmes.util.AlertManager
import com.cynovio.holmes.util.InjectionCore
import com.cynovio.holmes.util.TaskNotificationManager
import com.cynovio.holmes.util.ToastManager
import com.google.common.eventbus.Subscribe

import java.text.MessageFormat
import java.util.Collections

/**
 * The constructor flag is handed to GestureActivity, and the isSecuredPage value read throughout
 * this class gates logout handling, the custom menu views and both badges.
 */
@Deprecated(message = "Do not use this anymore. This is bad practice.")
abstract class BaseActivity @JvmOverloads constructor(isSecuredPage: Boolean = true) : GestureActivity(isSecuredPage) {

    //region Properties

    val eventBus = EventBusFactory.getInstance().eventBus
    /**
     * Set true in onResume and false only in onStop, so it stays true while the activity is paused
     * but still started.
     */
    var isActivityVisible = false
        private set
    /**
     * Only read here: toggleSyncProgressIconShow does nothing until some other code assigns this
     * item.
     */
    var syncProgressMenuItem: MenuItem? = null

    /**
     * Null until onCreate assigns it; toggleInvestigationMenu dereferences it with !!, so it must
     * not run earlier.
     */
    var settingsPreferences: SettingsDataSource? = null
        private set
    /**
     * Set to this activity in onCreate; reading it before then throws
     * UninitializedPropertyAccessException.
     */
    lateinit var context: Context
        protected set

    /**
     * Assigned in onCreate from the context, and most members here use it with !!, so they throw
     * if called before onCreate.
     */
    var sessionPreferences: SessionValuesDataSource? = null
        protected set

    /**
     * Holds the snackbar currently shown so the next connectivity change or the dismiss action can
     * close it.
     */
    private var appMessage: Snackbar? = null

    /**
     * Filled by createChatMenu and createDashboardMenu; while null, the badge update methods do
     * nothing.
     */
    private var chatMenuItemView: View? = null
    private var dashBoardMenuItemView: View? = null

    // Service Fields
    private var serviceGroupServiceField: ServiceGroupService? = null
    private var userServiceField: UserService? = null
    /**
     * Built on first read and rebuilt after resetServices sets it to null, so the getter never
     * returns null.
     */
    var contactService: ContactService? = null
        get() {
            if (field == null) {
                field = ContactService()
            }
            return field
        }
        protected set
    private var messageServiceField: MessageService? = null
    private var taskScreenServiceField: TaskScreenService? = null
    private var taskActionUpdateDetailService: TaskActionUpdateDetailService? = null

    /**
     * Recomputed on each read: fetches the screens of the session's service group and sorts them
     * by ascending sequence, e.g. sequences 3, 1, 2 become 1, 2, 3. Returns an empty list when
     * there is no session data source or no group id.
     */
    val taskScreenList: List<TaskScreen>
        get() {
            if (sessionPreferences?.serviceGroupId != null) {
                val taskScreens = taskScreenService.findByServiceGroupId(sessionPreferences!!.serviceGroupId!!)
                Collections.sort(taskScreens) { screen1, screen2 -> screen1.sequence.compareTo(screen2.sequence) }
                return taskScreens
            }
            return emptyList()
        }

    /**
     * Looks the screen up again on every read, with no caching; returns null when the session
     * holds no task screen id.
     */
    val taskScreen: TaskScreen?
        get() {
            if (sessionPreferences!!.taskScreenId != null) {
                return sessionPreferences!!.taskScreenId?.let { taskScreenService.findById(it) }
            }
            return null
        }

    // investigation is the task screen with AssignedTasks
    val isInvestigation: Boolean
        get() {
            // Null when no task screen is selected, which makes this false.
            val screen = taskScreen
            return screen != null && screen.isAssigned
        }

    // application is the task screen with created tasks
    val isApplication: Boolean
        get() {
            val screen = taskScreen
            return screen != null && screen.isCreated
        }

    val serviceGroups: List<ServiceGroup>
        get() = serviceGroupService.serviceGroups

    /**
     * Null when the session has no service group id; otherwise delegates to the service group
     * lookup.
     */
    val serviceGroup: ServiceGroup?
        get() {
            val serviceGroupId = sessionPreferences!!.serviceGroupId
            return if (serviceGroupId != null) {
                serviceGroupService.getServiceGroup(serviceGroupId)
            } else null
        }

    /**
     * The cast throws ClassCastException if the application object is not a
     * LocationAwareApplication.
     */
    val app: LocationAwareApplication
        get() = application as LocationAwareApplication

    /**
     * Ignored on non-secured pages. An UNAUTHORIZED trigger shows a toast and posts that event,
     * LOCATION_TOGGLED posts without a toast, and both return early.
     */
    private val logoutBroadcastReceiver = object : BroadcastReceiver() {

        /**
         * Receives the logout Broadcast message and, on secured pages, logs the user out
         *
         * @param context   The Android Context
         * @param recIntent The Intent has been filtered
         */
        override fun onReceive(context: Context, recIntent: Intent) {
            Logger.d(TAG, "Broadcast message received. action = " + recIntent.action!!)
            if (isSecuredPage) {
                Logger.i(TAG, "Logout in progress..")
                /** Check who has triggered Broadcast message  */
                val trigger = LogoutBroadcaster.getTrigger(recIntent)
                if (trigger != null) {
                    when (trigger) {
                        LogoutEvent.Trigger.UNAUTHORIZED -> {
                            ToastManager.showToast(context, R.string.toast_session_unauthorized_user)
                            eventBus.post(LogoutEvent(LogoutEvent.Trigger.UNAUTHORIZED))
                            return
                        }
                        LogoutEvent.Trigger.LOCATION_TOGGLED -> {
                            eventBus.post(LogoutEvent(LogoutEvent.Trigger.LOCATION_TOGGLED))
                            return
                        }
                        else -> {
                        }
                    }
                }
                // Reached when the intent carries no trigger or an unhandled one, which is treated
                // as a session timeout.
                ToastManager.showToast(context, R.string.toast_session_timed_out_message)
                eventBus.post(LogoutEvent(LogoutEvent.Trigger.INACTIVITY))
            }
        }
    }

    private val messageReceiver = object : BroadcastReceiver() {

        /**
         * Receives the message count Broadcast message and updates the chat badge
         *
         * @param context   The Android Context
         * @param recIntent The Intent has been filtered
         */
        override fun onReceive(context: Context, recIntent: Intent) {
            Logger.d(TAG, "Broadcast message received. Action = " + recIntent.action!!)
            updateChatCountBadge()
        }
    }

    /**
     * Updates the task badge with the count sent in the broadcast.
     */
    private val taskCountReceiver = object : BroadcastReceiver() {

        /**
         * Receives the task count Broadcast message and updates the task badge
         *
         * @param context   The Android Context
         * @param recIntent The Intent has been filtered
         */
        override fun onReceive(context: Context, recIntent: Intent) {
            Logger.d(TAG, "Broadcast message received. Action = " + recIntent.action!!)
            // Defaults to 1 when the broadcast carries no count extra, so the badge still shows.
            val count = recIntent.getIntExtra("com.cynovio.holmes.NOTIFICATION_COUNT", 1)
            updateTaskCountBadge(count)
        }
    }

    /**
     * Always marks the session as not logged in online. The extra defaults to true, so a broadcast
     * without it never opens the login screen, and nothing opens without a navigator.
     */
    private val backgroundLoginReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, recIntent: Intent) {
            sessionPreferences!!.isLoggedInOnline = false
            // Open the login screen only when the relogin is not web-mobile compatible
            if (!recIntent.getBooleanExtra(EXTRA_WEB_MOBILE_COMPATIBLE, true) && app.getNavigator() != null) {
                startActivity(app.getNavigator()!!.createLoginIntent(context, false))
            }
        }
    }

    /**
     * Shows or clears the no-connectivity snackbar each time the platform reports a connectivity
     * change.
     */
    private val connectivityChangeReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            toggleNoConnectivityStatus(!DeviceManager.isNetworkAvailable(context))
        }
    }

    /**
     * The getters below each build their service on first access and cache it in the matching
     * field until resetServices clears it.
     */
    val serviceGroupService: ServiceGroupService
        get() {
            if (serviceGroupServiceField == null) {
                serviceGroupServiceField = ServiceGroupService()
            }
            return serviceGroupServiceField!!
        }

    val userService: UserService
        get() {
            if (userServiceField == null) {
                userServiceField = UserService()
            }
            return userServiceField!!
        }

    private val messageService: MessageService
        get() {
            if (messageServiceField == null) {
                messageServiceField = MessageService()
            }
            return messageServiceField!!
        }

    protected val taskScreenService: TaskScreenService
        get() {
            if (taskScreenServiceField == null) {
                taskScreenServiceField = TaskScreenService()
            }
            return taskScreenServiceField!!
        }

    //endregion

    //region Life Cycle Methods

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The context must be set first because the session data source is obtained with it.
        context = this
        settingsPreferences = SettingsLocalDataSource.getInstance()
        sessionPreferences = SessionLocalDataSource.getInstance(context)

        // A secured page opened without a logged-in session posts an inactivity logout and closes
        // itself.
        if (!sessionPreferences!!.isLoggedIn && isSecuredPage) {
            eventBus.post(LogoutEvent(LogoutEvent.Trigger.INACTIVITY))
            finish()
        }
    }

    override fun onStart() {
        super.onStart()
        // Registered in onStart and unregistered in onStop, so the @Subscribe handler below runs
        // only while the activity is started.
        eventBus.register(this)
    }

    override fun onResume() {
        super.onResume()
        isActivityVisible = true
        // Refreshes the chat badge for messages that arrived while the activity was paused, when
        // no receiver was listening.
        updateChatCountBadge()
        val taskFilter = IntentFilter("com.cynovio.holmes.NOTIFICATION_TASK_COUNT")
        val logoutFilter = IntentFilter("com.cynovio.holmes.LOGOUT")
        val messageFilter = IntentFilter("com.cynovio.holmes.NOTIFICATION_MESSAGE_COUNT")
        val reloginFilter = IntentFilter(ACTION_RELOGIN)
        val connectivityFilter = IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION)
        // The four app broadcasts go through registerAppReceiver, while the platform connectivity
        // broadcast uses the standard registerReceiver.
        registerAppReceiver(messageReceiver, messageFilter)
        registerAppReceiver(logoutBroadcastReceiver, logoutFilter)
        registerAppReceiver(taskCountReceiver, taskFilter)
        registerAppReceiver(backgroundLoginReceiver, reloginFilter)
        registerReceiver(connectivityChangeReceiver, connectivityFilter)
        // Checks the current state directly, since changes that happened while paused were not
        // received.
        toggleNoConnectivityStatus(!HttpUtil.isNetworkAvailable())
    }

    override fun onPause() {
        super.onPause()
        // Any exception from unregistering is caught and ignored so it does not escape onPause.
        try {
            unregisterReceiver(messageReceiver)
            unregisterReceiver(logoutBroadcastReceiver)
            unregisterReceiver(taskCountReceiver)
            unregisterReceiver(backgroundLoginReceiver)
            unregisterReceiver(connectivityChangeReceiver)
        } catch (ignored: Exception) {
        }

    }

    override fun onStop() {
        super.onStop()
        eventBus.unregister(this)
        // The visibility flag is cleared here rather than in onPause.
        isActivityVisible = false
    }

    //endregion

    //region Menu related Methods

    override fun onPrepareOptionsMenu(menu: Menu): Boolean {
        // Keeps the chat badge current each time the menu is about to be shown.
        updateChatCountBadge()
        return super.onPrepareOptionsMenu(menu)
    }

    /**
     * On secured pages the custom action views are created first, because both badge updates do
     * nothing until those views exist. The task badge is seeded from
     * TaskNotificationManager.unReadTaskCount and search is hidden. Logout is made visible on
     * every page, so the inflated menu must contain that item.
     */
    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        super.onCreateOptionsMenu(menu)
        menuInflater.inflate(R.menu.application, menu)
        if (isSecuredPage) {
            renderCustomMenu(menu)
            updateChatCountBadge()
            updateTaskCountBadge(TaskNotificationManager.unReadTaskCount)
            toggleInvestigationMenu(menu, isInvestigation)
            setMenuItemVisibility(R.id.action_messaging, sessionPreferences!!.isMessagingEnabled, menu)
            setMenuItemVisibility(R.id.action_search, false, menu)
        }
        val logoutMenuItem = menu.findItem(R.id.action_logout)
        logoutMenuItem.isVisible = true
        return true
    }

    /**
     * Handled items return true after acting; any other id is passed to the superclass. The item
     * must not be null.
     */
    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        val itemId = item!!.itemId
        if (itemId == R.id.action_logout) {
            eventBus.post(LogoutEvent(LogoutEvent.Trigger.USER_INITIATED))
        } else if (itemId == R.id.action_about) {
            Logger.i(TAG,
                    MessageFormat.format("Page navigation: {0} > Setting", title))
            startActivity(AboutActivity.getDefaultIntent(context))
        } else if (itemId == R.id.action_task_map) {
            startActivity(MapActivity.getDefaultIntent(context))
        } else if (itemId == R.id.action_messaging) {
            // Opens the contacts screen when there are no unread messages, when they come from
            // more than one sender, when the first sender is not a known contact, or when that
            // contact has an empty name. Otherwise it opens the chat with that sender, e.g. three
            // unread messages from one named contact open that chat.
            val unreadMessages: List<Message>? = messageService.unreadMessages
            val currentPage: String = this.title.toString()
            if (unreadMessages?.size == 0 || messageService.isMessagesFromMultipleSender(unreadMessages!!)) {
                Logger.i(TAG, MessageFormat.format("Page navigation: {0} > Contacts", currentPage))
                startActivity(MessagingContactsActivity.getDefaultIntent(context))
            } else {
                // Reached only when isMessagesFromMultipleSender returned false, so the first
                // message's sender is taken as the chat partner.
                val firstMessage: Message? = CollectionUtil.getFirst(unreadMessages)
                val fromId = firstMessage!!.fromId
                var userContact: UserContact? = null
                if (contactService != null) {
                    userContact = contactService!!.getContactById(fromId!!)
                }
                if (userContact == null) {
                    Logger.i(TAG, MessageFormat.format("Page navigation: {0} > Contacts", currentPage))
                    startActivity(MessagingContactsActivity.getDefaultIntent(context))
                } else {
                    val name = userContact.fullName
                    val email = userContact.emailAddress
                    if (TextUtils.isEmpty(name)) {
                        Logger.i(TAG,
                                MessageFormat.format("Page navigation: {0} > Contacts", currentPage))
                        startActivity(MessagingContactsActivity.getDefaultIntent(context))

                    } else {
                        val chatIntent = MessagingChatActivity.getIntent(context, fromId!!, name!!, email)
                        Logger.i(TAG, MessageFormat.format("Page navigation: {0} > Chat", currentPage))
                        startActivity(chatIntent)
                    }
                }
            }
        } else {
            return super.onOptionsItemSelected(item)
        }
        return true
    }
    //endregion

    //region Page Rendering Methods

    fun togglePrintMenu(menu: Menu, show: Boolean) {
        // Uses the item without a null check, so the menu must contain the print item.
        val printMenuItem = menu.findItem(R.id.action_print)
        printMenuItem.isVisible = show
    }

    /**
     * On a root screen, confirming posts a user-initiated logout and then runs the location update
     * use case with a Logout status. Success and failure both post LogoutLocationEvent. On other
     * screens it logs the navigation and finishes.
     */
    fun handleOnBackPressOnRootScreens(isTaskRoot: Boolean) {
        // Show alert dialog to make sure that user really want to logout.
        if (isTaskRoot) {
            val title = getString(R.string.error_title_warning)
            val message = getString(R.string.message_to_logout)
            AlertManager.newDialog(context, title, message, "Ok",
                    DialogInterface.OnClickListener { dialog, which ->
                        eventBus.post(LogoutEvent(LogoutEvent.Trigger.USER_INITIATED))
                        InjectionCore.provideUseCaseHandler().execute(
                                InjectionCore.provideUpdateUserLocationUseCase(),
                                UseCaseRequest(UserLocationModel(EventStatus.Logout)),
                                object : UseCaseCallback<UseCaseResponse<Void>> {
                                    override fun onSuccess(response: UseCaseResponse<Void>?) {
                                        logout()
                                    }

                                    override fun onFailure(error: Exception) {
                                        logout()
                                    }

                                    private fun logout() {
                                        eventBus.post(object : LogoutLocationEvent {})
                                    }
                                })
                    },
                    "Cancel",
                    DialogInterface.OnClickListener { dialog, which -> dialog.cancel() }).show()
        } else {
            Logger.i(TAG,
                    MessageFormat.format("Page navigation: {0} > Back", title))
            finish()
            super.onBackPressed()
        }
    }

    fun toggleSyncProgressIconShow(show: Boolean) {
        // Returns early until the menu item has been assigned.
        if (syncProgressMenuItem == null) {
            // menu not rendered
            return
        }
        if (show) {
            // Show Progress Icon
            MenuItemCompat.setActionView(syncProgressMenuItem, R.layout.widget_progressbar)
            MenuItemCompat.expandActionView(syncProgressMenuItem!!)
        } else {
            // Hide Progress Icon
            MenuItemCompat.setActionView(syncProgressMenuItem, null)
        }
    }

    /**
     * Reads the unread count from the message service. A count above zero is shown as text, e.g. 4
     * shows "4"; zero hides the badge with INVISIBLE, which keeps its space in the layout.
     */
    fun updateChatCountBadge() {
        if (isSecuredPage && chatMenuItemView != null) {
            val messageCount = messageService.getUnreadMessagesCount()
            val messageCountView = chatMenuItemView!!.findViewById(R.id.notifcation_message_count) as TextView
            if (messageCount > 0) {
                messageCountView.visibility = View.VISIBLE
                messageCountView.text = messageCount.toString()
            } else {
                messageCountView.visibility = View.INVISIBLE
            }
        }
    }

    /**
     * Both custom views must exist before the badge updates in onCreateOptionsMenu can show
     * anything.
     */
    fun renderCustomMenu(menu: Menu) {
        createDashboardMenu(menu)
        createChatMenu(menu)
    }
    //endregion

    //region Service Call Methods

    /**
     * Registers the FCM registration id of the current agent to the web.
     */
    fun registerFCMToMpowerWeb() {
        // Both session values are taken with !!, so this throws when the registration id or agent
        // id is missing or when called before onCreate. The use case is run with no callback, so
        // its result is not reported here.
        val registration = GoogleRegistration(registrationId = sessionPreferences?.fcmRegistrationId!!,
                agentId = sessionPreferences?.agentId!!)

        InjectionCore.provideUseCaseHandler().execute(
                InjectionCore.provideRegisterFcmToWebUseCase(),
                UseCaseRequest(registration)
        )
    }
    //endregion

    // region Helper Methods

    fun resetServices() {
        // Clears every cached service so the next getter access builds a new instance.
        messageServiceField = null
        userServiceField = null
        contactService = null
        serviceGroupServiceField = null
        taskScreenServiceField = null
        taskActionUpdateDetailService = null
    }

    /**
     * If a TaskScreen instance has permission to be assigned,
     * start a Task download service
     */
    protected fun startDownloadServiceIfHasAssignedPermission() {
        // The download starts only when the task screen service reports an assigned-task
        // permission.
        if (taskScreenService.hasAssignedTaskScreenPermission()) {
            TaskDownloadService.startService()
        }
    }

    private fun hasPendingTasksToUpload(): Boolean {
        return TaskActionUpdateDetailService().hasPendingOnlineTaskActionUpdateDetails()
    }

    private fun updateTaskCountBadge(count: Int) {
        // Same rule as the chat badge: counts above zero are shown, zero or less hides the view.
        if (isSecuredPage && dashBoardMenuItemView != null) {
            val taskCountView = dashBoardMenuItemView!!.findViewById(R.id.notifcation_task_count) as TextView
            if (count > 0) {
                taskCountView.visibility = View.VISIBLE
                taskCountView.text = count.toString()
            } else {
                taskCountView.visibility = View.INVISIBLE
            }
        }
    }

    private fun setMenuItemVisibility(menuItemId: Int, show: Boolean, menu: Menu) {
        // Returns quietly when the menu lacks the item, unlike togglePrintMenu.
        val menuItem = menu.findItem(menuItemId) ?: return
        menuItem.isVisible = show
    }

    /**
     * The map item is shown only when both the settings and the user map flags are on and show is
     * true. The dashboard item needs shouldShowDashboardMenu and show to both be true.
     */
    private fun toggleInvestigationMenu(menu: Menu, show: Boolean) {
        val item = menu.findItem(R.id.action_task_map)
        // map
        if (settingsPreferences!!.settingsMapEnabled && sessionPreferences!!.userMapEnabled) {
            item.isVisible = show
        } else {
            item.isVisible = false
        }

        val dashboardItem = menu.findItem(R.id.action_investigate_dashboard)
        if (shouldShowDashboardMenu()) {
            dashboardItem.isVisible = show
        } else {
            dashboardItem.isVisible = false
        }

    }

    /**
     * True only for an assigned screen with more than one queue, e.g. two queues pass and one does
     * not. Each taskScreen read repeats the service lookup.
     */
    private fun shouldShowDashboardMenu(): Boolean {
        return taskScreen != null
                && taskScreen!!.isAssigned
                && taskScreen!!.queues != null
                && taskScreen!!.queues!!.size > 1
    }

    /**
     * A custom action view does not route its clicks to onOptionsItemSelected by itself, so the
     * listener forwards them to keep chat and dashboard handling in one place.
     */
    private fun createChatMenu(menu: Menu) {
        val chatMenuItem = menu.findItem(R.id.action_messaging)
        if (chatMenuItem != null) {
            MenuItemCompat.setActionView(chatMenuItem, R.layout.menu_item_chat)
            chatMenuItemView = MenuItemCompat.getActionView(chatMenuItem)
            chatMenuItemView!!.setOnClickListener { onOptionsItemSelected(chatMenuItem) }
        }
    }

    private fun createDashboardMenu(menu: Menu) {
        val dashBoardMenuItem = menu.findItem(R.id.action_investigate_dashboard)
        if (dashBoardMenuItem != null) {
            MenuItemCompat.setActionView(dashBoardMenuItem, R.layout.menu_item_task)
            dashBoardMenuItemView = MenuItemCompat.getActionView(dashBoardMenuItem)
            dashBoardMenuItemView!!.setOnClickListener { onOptionsItemSelected(dashBoardMenuItem) }
        }
    }

    private fun toggleNoConnectivityStatus(noConnectivity: Boolean) {
        // Any earlier snackbar is dismissed first, so restoring the connection removes it and
        // repeated losses do not stack banners.
        if (appMessage != null) {
            appMessage!!.dismiss()
        }
        if (noConnectivity) {
            // Stays hidden once the user has dismissed it, because that choice is stored in the
            // session data source.
            if (!sessionPreferences!!.isDismissedInternetConnectionMessage) {
                showNoInternetNotification()
            }
        }
    }

    private fun showNoInternetNotification() {
        // LENGTH_INDEFINITE keeps the banner until the user dismisses it or the next connectivity
        // toggle closes it.
        appMessage = Snackbar.make(findViewById(android.R.id.content), resources.getString(R.string.message_no_internet), Snackbar.LENGTH_INDEFINITE)
                .setAction(R.string.action_dismiss) {
                    sessionPreferences!!.isDismissedInternetConnectionMessage = true
                    appMessage!!.dismiss()
                }
        appMessage!!.show()
    }

    // endregion

    // region Event Subscriber methods

    @Subscribe
    fun onDatabaseUnexpectedExceptionEvent(e: DatabaseExceptionEvent) {
        // The sentinel value means no string resource was given, so the exception's own message is
        // shown; otherwise resourceMessage is used as a string resource id.
        if (e.resourceMessage == UnexpectedExceptionEvent.NO_RESOURCE_MESSAGE) {
            AlertManager.showMessageDialog(context, context.getString(R.string.error_title_database), e.exception.message)
        } else {
            AlertManager.showMessageDialog(context, context.getString(R.string.error_title_database), context.getString(e.resourceMessage))
        }
    }

    //endregion

    companion object {

        val TAG = BaseActivity::class.java.getSimpleName()

        // Relogin Broadcast Keys
        private val ACTION_RELOGIN = "com.cynovio.holmes.ACTION_RELOGIN"
        /**
         * When this boolean extra is false, the relogin receiver opens the login screen.
         */
        val EXTRA_WEB_MOBILE_COMPATIBLE = "com.cynovio.holmes.EXTRA_WEB_MOBILE_COMPATIBLE"

        /**
         * Builds an intent with the action that onResume registers the relogin receiver for. The
         * default of true marks the session offline without opening the login screen, while false
         * also opens it on a resumed activity that has a navigator.
         */
        @JvmOverloads
        fun createReloginBroadcastIntent(isWebCompatible: Boolean = true): Intent {
            val intent = Intent()
            intent.action = ACTION_RELOGIN
            intent.putExtra(EXTRA_WEB_MOBILE_COMPATIBLE, isWebCompatible)
            return intent
        }
    }
}

/*
 * Hosts the task list screen: it builds the navigation drawer, adds a TaskListFragment and wires a
 * TaskListPresenter to it, with this activity acting as both navigator and background-service
 * starter. Launch intents carry a screen type, an optional task screen id and, from notifications,
 * a "Message" extra. A notification launch rebuilds the fragment and presenter in onStart. Three
 * broadcast receivers and an event bus registration are active only between onResume and onPause.
 * While active, they forward logout, sync-progress and task-update events to the presenter.
 */
package com.cynovio.holmes.presentation.tasklist

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v7.app.AppCompatActivity
import android.view.Menu
import android.view.MenuItem

import com.cynovio.holmes.R
import com.cynovio.holmes.commons.broadcast.event.EventBusFactory
import com.cynovio.holmes.commons.extensions.android.registerAppReceiver
import com.cynovio.holmes.commons.logs.Logger
import com.cynovio.holmes.commons.ui.util.ActivityUtils
import com.cynovio.holmes.data.source.SessionValuesDataSource
import com.cynovio.holmes.data.source.SettingsDataSource
import com.cynovio.holmes.data.source.local.SessionLocalDataSource
import com.cynovio.holmes.data.source.local.SettingsLocalDataSource
import com.cynovio.holmes.model.repo.TaskScreen
import com.cynovio.holmes.presentation.DrawerDelegate
import com.cynovio.holmes.presentation.LogoutBroadcaster
import com.cynovio.holmes.presentation.LogoutEvent
import com.cynovio.holmes.presentation.search.SearchActivity
import com.cynovio.holmes.presentation.servicetype.ServiceTypeActivity
import com.cynovio.holmes.presentation.tasklist.domain.TaskListTypeRule
import com.cynovio.holmes.service.intent.TaskDownloadService
import com.cynovio.holmes.service.intent.TaskSyncChangeType
import com.cynovio.holmes.service.intent.TaskSyncUtil
import com.cynovio.holmes.service.intent.TaskUpdateService
import com.cynovio.holmes.service.intent.TaskUploadService
import com.cynovio.holmes.util.InjectionCore
import com.cynovio.holmes.util.ToastManager

open class TaskListActivity : AppCompatActivity(), TaskListContract.Navigator, TaskListContract.ServiceManager {

    /**
     * Drawer item marked as selected. onCreate overwrites it with the parsed task screen id when
     * one is present, and subclasses may override the default.
     */
    protected open var selectedMenu: Int = 432
    /**
     * Set in onCreate and read by onCreateOptionsMenu to pick the TaskListTypeRule.
     */
    private lateinit var screenType: String
    private var sessionValuesDataSource: SessionValuesDataSource? = null
    var settingsPreferences: SettingsDataSource? = null
        private set
    private lateinit var taskListFragment: TaskListContract.View
    /**
     * Shows the unauthorized toast only for the UNAUTHORIZED trigger. The presenter is told to log
     * out for every logout broadcast, even when the trigger is null.
     */
    private val logoutBroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            Logger.d(TAG, "Broadcast message received. action = " + intent.action)
            val trigger = LogoutBroadcaster.getTrigger(intent)
            if (trigger != null && trigger === LogoutEvent.Trigger.UNAUTHORIZED) {
                ToastManager.showToast(context, R.string.toast_session_unauthorized_user)
            }
            presenter.onLogout(LogoutBroadcaster.getTrigger(intent))
        }
    }

    /**
     * Receive messages about TaskSync progress.
     */
    private val taskSyncBroadcastReceiver = object : BroadcastReceiver() {
        // Intents without a change type are ignored. TASK_UNASSIGNED goes to the presenter with
        // its message, and any other change type triggers a reload filtered by that type.
        override fun onReceive(context: Context, intent: Intent) {
            val changeType = TaskSyncUtil.getChangeType(intent)
            if (changeType != null) {
                if (changeType === TaskSyncChangeType.TASK_UNASSIGNED) {
                    presenter.handleUnassignedTask(TaskSyncUtil.getUnAssignedMessage(intent))
                } else {
                    presenter.reloadTaskList(changeType)
                }
            }
        }
    }

    /**
     * Reloads the whole list whenever TaskUpdateService broadcasts that an update has finished.
     * The intent's contents are not read.
     */
    private val updateOrCreateTaskReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            presenter.loadTaskList()
        }
    }

    /**
     * Assigned only by setPresenter, so the receivers above must not fire before onCreate has
     * reached that call.
     */
    protected lateinit var presenter: TaskListContract.Presenter
    /**
     * True when the latest launching intent had a non-empty "Message" extra. onCreate and
     * onNewIntent set it, and onStart consumes and resets it.
     */
    var isTaskFromNotif: Boolean = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        super.setContentView(R.layout.activity_list_task)
        sessionValuesDataSource = SessionLocalDataSource.getInstance(this)
        settingsPreferences = SettingsLocalDataSource.getInstance()
        val taskScreenId = intent.getStringExtra(EXTRA_TASK_SCREEN_ID)

        // Only when the extra is present: the id is stored in the session and parsed as the drawer
        // selection. For example, an id of "5" sets selectedMenu to 5. A non-numeric id makes
        // toInt throw NumberFormatException.
        taskScreenId?.let {
            sessionValuesDataSource?.taskScreenId = it
            selectedMenu = it.toInt()
        }

        // Must follow the block above so the drawer receives the updated selectedMenu.
        DrawerDelegate(InjectionCore.provideUseCaseHandler(),
                        InjectionCore.provideAllTaskScreenUseCase(),
                        InjectionCore.provideGetAllUnreadMessageUseCase(this),
                        InjectionCore.provideGetAllWebViewUseCase(),
                        SessionLocalDataSource.getInstance())
                .initializeDrawer(this, R.id.tasklist_toolbar, R.layout.activity_list_task, selectedMenu)

        taskListFragment = TaskListFragment.createFragment()

        ActivityUtils.addFragment(supportFragmentManager, R.id.task_list_container, taskListFragment as Fragment, FRAGMENT_TAG)

        val screenType = intent.getStringExtra(EXTRA_SCREEN_TYPE)
        // The !! throws if the intent has no extras at all. Intents from getDefaultIntent always
        // carry EXTRA_SCREEN_TYPE, so they have extras.
        var messege = intent.extras!!.getString("Message")
        isTaskFromNotif = messege != null && !messege.isEmpty()
        // A notification launch without a screen type is treated as not logged in. It posts a
        // logout event and finishes before any presenter exists.
        if (isTaskFromNotif && screenType == null) {
            EventBusFactory.getInstance().eventBus.post(LogoutEvent(LogoutEvent.Trigger.NOT_LOGGED_IN))
            finish()
            return
        }
        // A non-notification launch without EXTRA_SCREEN_TYPE throws here.
        this.screenType = screenType!!
        setPresenter(screenType, isTaskFromNotif)
    }

    /**
     * Passes this activity as both Navigator and ServiceManager. It relies on onCreate having set
     * both data sources first, otherwise the !! calls throw.
     */
    private fun setPresenter(screenType: String, isTaskFromNotif: Boolean) {
        presenter = TaskListPresenter(this,
                taskListFragment,
                this,
                this,
                InjectionCore.provideUseCaseHandler(),
                InjectionCore.provideGetAllActiveTaskBySearchQuery(this),
                InjectionCore.provideAllActiveTaskUseCase(this),
                InjectionCore.provideAllTaskScreenUseCase(),
                InjectionCore.provideAllActiveTaskByServiceGroupUseCase(this),
                InjectionCore.provideAllPendingSubmitTaskUseCase(this),
                InjectionCore.provideLoadTaskListUseCase(this),
                InjectionCore.provideTaskDeleteUseCase(this),
                InjectionCore.provideUpdateUserLocationUseCase(),
                InjectionCore.provideExecuteTaskActionUseCase(this),
                InjectionCore.provideAllHistoryTaskUseCase(this),
                InjectionCore.provideUndoActionUseCase(this),
                this.settingsPreferences!!,
                this.sessionValuesDataSource!!,
                InjectionCore.provideEventBus(),
                screenType,
                isTaskFromNotif)
    }

    /**
     * super is not called, so leaving the screen is up to the presenter, for example through
     * finishActivity.
     */
    override fun onBackPressed() {
        presenter.handleOnBackPressOnRootScreen()
    }

    /**
     * setIntent makes the new intent the one onStart reads for the screen type when it rebuilds
     * the list.
     */
    override fun onNewIntent(intent: Intent?) {
        var messege = intent?.extras?.getString("Message")
        isTaskFromNotif = messege != null && !messege.isEmpty()
        super.onNewIntent(intent)
        setIntent(intent)
    }

    override fun onStart() {
        // Binds the current fragment to the current presenter before any notification-driven
        // rebuild.
        taskListFragment.presenter = presenter

        // Runs once per notification launch: a fresh fragment and presenter are created for the
        // intent's screen type, then the flag is cleared.
        if (isTaskFromNotif) {
            var screenType = intent.getStringExtra(EXTRA_SCREEN_TYPE)
            taskListFragment = TaskListFragment.createFragment()
            setPresenter(screenType, true)
            ActivityUtils.addFragment(supportFragmentManager, R.id.task_list_container, taskListFragment as Fragment, FRAGMENT_TAG)
            isTaskFromNotif = false
        }
        super.onStart()
    }

    /**
     * Registration here is paired with unregistration in onPause, so these broadcasts and bus
     * events reach the presenter only while the screen is in the foreground.
     */
    override fun onResume() {
        super.onResume()
        val filter = IntentFilter("com.cynovio.holmes.LOGOUT")
        val updateOrCreateTaskFilter = IntentFilter(TaskUpdateService.ACTION_UPDATE_FINISHED)
        registerAppReceiver(logoutBroadcastReceiver, filter)
        registerAppReceiver(taskSyncBroadcastReceiver, TaskSyncUtil.createTaskSyncStatusIntentFilter())
        registerAppReceiver(updateOrCreateTaskReceiver, updateOrCreateTaskFilter)
        EventBusFactory.getInstance().eventBus.register(this)
    }

    override fun onPause() {
        super.onPause()
        // Any exception from these calls is swallowed. Because they share one try block, an
        // exception also skips the calls after it.
        try {
            unregisterReceiver(logoutBroadcastReceiver)
            unregisterReceiver(taskSyncBroadcastReceiver)
            unregisterReceiver(updateOrCreateTaskReceiver)
            EventBusFactory.getInstance().eventBus.unregister(this)
        } catch (ex: Exception) {
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        super.onCreateOptionsMenu(menu)
        menuInflater.inflate(R.menu.menu_home, menu)
        // fromString must recognise screenType, or the !! throws. The search item is made visible
        // only when the rule allows it.
        val taskListTypeRule: TaskListTypeRule = TaskListTypeRule.fromString(screenType)!!
        if (taskListTypeRule.isSearchIconVisible) {
            val searchMenuItem = menu.findItem(R.id.menuItem_home_search)
            searchMenuItem.isVisible = true
        }
        return true
    }

    /**
     * Only the search item starts an activity, but true is returned for every item.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.menuItem_home_search -> startActivity(SearchActivity.getDefaultIntent(applicationContext))
        }
        return true
    }

    override fun finishActivity() {
        finish()
    }

    override fun showServiceTypeListScreen() {
        startActivity(ServiceTypeActivity.getDefaultIntent(application.applicationContext))
    }

    /**
     * Chooses between an immediate upload and the service's normal start.
     */
    override fun startBackgroundTaskUpload(isImmediate: Boolean) {
        if (isImmediate) {
            TaskUploadService.startServiceImmediately()
        } else {
            TaskUploadService.startService()
        }
    }

    /**
     * Only an explicit true counts as automatic. Both null and false start an immediate download.
     */
    override fun startTaskDownload(isAutomaticallyTriggered: Boolean?) {
        if (isAutomaticallyTriggered == true) {
            TaskDownloadService.startService(withoutUserInteraction = true)
        } else {
            TaskDownloadService.startServiceImmediately()
        }
    }

    /**
     * Deliberately empty; this activity does nothing when asked to hide the list.
     */
    override fun hideTaskList(show: Boolean) {}

    companion object {

        internal val TAG = "TaskListActivity"
        /**
         * Key for the task screen id, which onCreate reads as a string extra.
         */
        private val EXTRA_TASK_SCREEN_ID = "com.cynovio.holmes.EXTRA_TASK_SCREEN_FILTER_STRING"
        private val FRAGMENT_TAG = "com.cynovio.holmes.TASK_LIST_FRAGMENT"
        val EXTRA_SCREEN_TYPE = "com.cynovio.holmes.EXTRA_SCREEN_TYPE"
        val EXTRA_TASK_IS_TASKSCREEN = "com.cynovio.holmes.EXTRA_TASK_IS_TASKSCREEN"

        fun startActivityFrom(context: Context) {
            context.startActivity(getDefaultIntent(context))
        }

        /**
         * Default launch intent, which always opens the TASK_LIST screen type.
         */
        fun getDefaultIntent(context: Context): Intent {
            val intent = Intent(context, TaskListActivity::class.java)
            intent.putExtra(EXTRA_SCREEN_TYPE, TaskListTypeRule.TASK_LIST.value)
            return intent
        }

        /**
         * Adds the task screen id and marks the launch as coming from a task screen. NEW_TASK
         * together with CLEAR_TASK clears the existing task, so this activity starts as its new
         * root.
         */
        fun getIntent(context: Context, taskScreen: TaskScreen): Intent {
            val intent = getDefaultIntent(context)
            intent.putExtra(EXTRA_TASK_SCREEN_ID, taskScreen.id)
            intent.putExtra(EXTRA_TASK_IS_TASKSCREEN, true)
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
            return intent
        }
    }
}

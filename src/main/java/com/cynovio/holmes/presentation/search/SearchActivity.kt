/*
 * Runs a task search screen that hosts a task list fragment and drives a TaskListPresenter in
 * search mode. A typed query submitted in the SearchView, a barcode returned by an external
 * scanner, or a service group set through assignServiceGroup all place text in the search field.
 * The presenter stores the query or filter and reloads the list. When the search finishes, a
 * TaskSearchCompletedEvent arrives on the event bus and toggles the "no results" label. While the
 * screen is resumed, two broadcast receivers reload the list when task updates or syncs finish,
 * and the close button resets the query, the filter and the group selection together.
 */
package com.cynovio.holmes.presentation.search

import android.app.Activity
import android.app.SearchManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.IntentFilter
import android.net.Uri
import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.support.v7.widget.SearchView
import android.text.TextUtils
import android.util.DisplayMetrics
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView

import com.cynovio.holmes.R
import com.cynovio.holmes.commons.broadcast.event.EventBusFactory
import com.cynovio.holmes.commons.extensions.android.registerAppReceiver
import com.cynovio.holmes.commons.logs.Logger
import com.cynovio.holmes.commons.ui.util.ActivityUtils
import com.cynovio.holmes.commons.usecase.UseCaseCallback
import com.cynovio.holmes.commons.usecase.UseCaseHandler
import com.cynovio.holmes.commons.usecase.UseCaseResponse
import com.cynovio.holmes.commons.util.DeviceManager
import com.cynovio.holmes.data.source.SessionValuesDataSource
import com.cynovio.holmes.data.source.SettingsDataSource
import com.cynovio.holmes.data.source.local.SessionLocalDataSource
import com.cynovio.holmes.data.source.local.SettingsLocalDataSource
import com.cynovio.holmes.domain.usecase.task.GetAllServiceGroupUseCase
import com.cynovio.holmes.domain.usecase.task.TaskToTaskListItemViewModelTransformer
import com.cynovio.holmes.model.repo.ServiceGroup
import com.cynovio.holmes.presentation.TaskSearchCompletedEvent
import com.cynovio.holmes.presentation.tasklist.TaskListActivity
import com.cynovio.holmes.presentation.tasklist.TaskListContract
import com.cynovio.holmes.presentation.tasklist.TaskListFragment
import com.cynovio.holmes.presentation.tasklist.TaskListPresenter
import com.cynovio.holmes.presentation.tasklist.domain.TaskListTypeRule
import com.cynovio.holmes.service.intent.TaskSyncUtil
import com.cynovio.holmes.service.intent.TaskUpdateService
import com.cynovio.holmes.util.AlertManager
import com.cynovio.holmes.util.InjectionCore
import com.cynovio.holmes.util.ToastManager
import com.google.common.eventbus.Subscribe

import org.apache.commons.lang3.StringUtils

/** Search the tasks by query text, barcode scan or service group.  */
class SearchActivity : AppCompatActivity(), TaskListContract.Navigator,
        TaskListContract.ServiceManager {
    /**
     * Created in onCreate and used twice: it is added to the fragment manager as the visible list,
     * and it is passed to the presenter as its view.
     */
    private lateinit var taskListFragment: TaskListContract.View
    private var searchView: SearchView? = null
    private var noResultsFoundLabel: View? = null
    var serviceGroupRecyclerView: RecyclerView? = null
    /**
     * Built after setPresenter because its constructor force-unwraps the presenter; an empty list
     * is replaced when populateServiceGroupList succeeds.
     */
    var serviceGroupAdapter: SearchServiceGroupListAdapter? = null
    /**
     * Read from the launching intent in onCreate and handed to the presenter; getDefaultIntent
     * fills it with the SEARCH list type.
     */
    private lateinit var screenType: String
    private var sessionValuesDataSource: SessionValuesDataSource? = null
    /**
     * Both data sources are assigned in onCreate before setPresenter runs, because setPresenter
     * force-unwraps them.
     */
    var settingsPreferences: SettingsDataSource? = null
    private var taskListPresenter: TaskListContract.Presenter? = null
    private var transformer: TaskToTaskListItemViewModelTransformer? = null
    private val TAG = SearchActivity::class.java.simpleName
    /**
     * Reloads the whole list whenever a task update finishes; it only receives broadcasts between
     * onResume and onPause.
     */
    private val updateOrCreateTaskReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            if (taskListPresenter != null) {
                taskListPresenter!!.loadTaskList()
            }
        }
    }
    /**
     * Reloads the list only when the sync broadcast carries a change type; that type is passed on
     * so the presenter reloads for that kind of change.
     */
    private val taskSyncFinishedBroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent) {
            val changeType = TaskSyncUtil.getChangeType(intent)
            if (changeType != null && taskListPresenter != null) {
                taskListPresenter!!.reloadTaskList(changeType)
            }
        }
    }
    /**
     * Both are assigned in onCreate, and populateServiceGroupList reads both, so that call must
     * stay after their assignment.
     */
    lateinit var getAllServiceGroupUseCase: GetAllServiceGroupUseCase
    lateinit var useCaseHandler: UseCaseHandler

    /**
     * Order matters here: the data sources come before setPresenter, the presenter comes before
     * the adapter that takes it, and the use case handler and service group use case come before
     * populateServiceGroupList.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val serviceTypeDataSource = InjectionCore.provideServiceTypeDataSource()
        transformer = TaskToTaskListItemViewModelTransformer(serviceTypeDataSource)

        setContentView(R.layout.activity_task_search)

        // Expects the screen type extra that getDefaultIntent supplies.
        screenType = intent.getStringExtra(TaskListActivity.EXTRA_SCREEN_TYPE)

        sessionValuesDataSource = SessionLocalDataSource.getInstance(this)
        settingsPreferences = SettingsLocalDataSource.getInstance()

        // Get the use case handler
        useCaseHandler = InjectionCore.provideUseCaseHandler()

        taskListFragment = TaskListFragment.createFragment()
        // Places the list fragment in task_list_container under FRAGMENT_TAG.
        ActivityUtils.addFragment(supportFragmentManager, R.id.task_list_container, taskListFragment as Fragment,
                FRAGMENT_TAG)

        setPresenter()

        serviceGroupAdapter = SearchServiceGroupListAdapter(taskListPresenter!!, this)

        noResultsFoundLabel = findViewById(R.id.no_results_label)

        getAllServiceGroupUseCase = InjectionCore.provideAllServiceGroupUseCase()
        serviceGroupRecyclerView = findViewById(R.id.service_group_search_recycler_view)
        // Horizontal layout so the service groups form one sideways-scrolling strip above the
        // results.
        val manager = LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false)
        serviceGroupRecyclerView?.setLayoutManager(manager)
        serviceGroupRecyclerView?.setAdapter(serviceGroupAdapter)

        // Shows the up arrow, which onOptionsItemSelected maps to back, and hides the title so the
        // search view fills the bar.
        if (supportActionBar != null) {
            supportActionBar!!.setDisplayHomeAsUpEnabled(true)
            supportActionBar!!.setDisplayShowTitleEnabled(false)
        }

        populateServiceGroupList()
    }

    /**
     * Each registration here pairs with an unregistration in onPause. Keep them paired, because
     * unregistering a receiver that was never registered throws IllegalArgumentException.
     */
    override fun onResume() {
        super.onResume()

        val updateIntentFilter = IntentFilter(TaskUpdateService.ACTION_UPDATE_FINISHED)
        val syncFilter = IntentFilter("com.cynovio.holmes.ACTION_SYNC_FINISHED")
        registerAppReceiver(updateOrCreateTaskReceiver, updateIntentFilter)
        registerAppReceiver(taskSyncFinishedBroadcastReceiver, syncFilter)

        // Registering this activity lets the @Subscribe method handleTaskSearchCompletedEvent
        // receive events while the screen is resumed.
        EventBusFactory.getInstance().eventBus.register(this)
    }

    override fun onPause() {
        super.onPause()

        unregisterReceiver(updateOrCreateTaskReceiver)
        unregisterReceiver(taskSyncFinishedBroadcastReceiver)

        EventBusFactory.getInstance().eventBus.unregister(this)
    }

    /**
     * A true argument hides the list: for example, hideTaskList(true) shows the no-results label
     * and sets the container to GONE, while false reverses both.
     */
    override fun hideTaskList(show: Boolean) {
        val frameLayout = findViewById<View>(R.id.task_list_container) as FrameLayout
        showNoResultsFound(show)
        frameLayout.visibility = if (show) View.GONE else View.VISIBLE
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.search_task, menu)

        val searchManager = getSystemService(Context.SEARCH_SERVICE) as SearchManager
        val searchMenuItem = menu.findItem(R.id.action_search_manual)
        searchView = searchMenuItem.actionView as SearchView
        searchView?.setSearchableInfo(searchManager.getSearchableInfo(componentName))
        // Opens the search field expanded instead of showing it as an icon.
        searchView?.isIconified = false


        searchView?.setOnQueryTextListener(object : SearchView.OnQueryTextListener {
            /**
             * @param query The query sent to the search dialog
             * @return `false`
             */
            override fun onQueryTextSubmit(query: String): Boolean {
                // A typed search hides the service group strip. The query is stored before
                // reloadTaskList so the reload uses it.
                serviceGroupRecyclerView?.let {
                    it.visibility = View.GONE
                }
                taskListPresenter?.let {
                    it.setLastSearchQuery(query)
                    it.reloadTaskList()
                }
                // Returning false leaves the SearchView's default submit handling in place, which
                // with searchable info set sends a search intent to this activity.
                return false
            }

            // Only an emptied field acts. It shows the no-results label, brings the group strip
            // back and clears the stored query without reloading. Non-empty edits wait for submit.
            override fun onQueryTextChange(newText: String): Boolean {
                if (TextUtils.isEmpty(newText)) {
                    showNoResultsFound(true)
                    serviceGroupRecyclerView?.let {
                        if (it.getVisibility() == View.GONE) {
                            it.setVisibility(View.VISIBLE)
                        }
                    }
                    taskListPresenter?.let {
                        it.setLastSearchQuery("")
                    }
                }
                return false
            }
        })

        // Set the layout width
        val displaymetrics = DisplayMetrics()
        // The metrics give the screen width that limits the search field below.
        windowManager.defaultDisplay.getMetrics(displaymetrics)

        // Replaces the default close behaviour so clearing the field also resets the group
        // selection and the presenter state.
        val closeButton = searchView!!.findViewById<ImageView>(R.id.search_close_btn)
        closeButton.setOnClickListener(CloseButtonListener())

        // Limits the field to 70% of the screen width, for example 1080 px × 0.7 = 756 px.
        searchView!!.maxWidth = (displaymetrics.widthPixels * 0.7).toInt()


        // Manage barcode scan visibility
        val scanMenuItem = menu.findItem(R.id.action_search_scan)
        // The scan item is shown only when barcode scanning is enabled in settings.
        scanMenuItem.isVisible = settingsPreferences!!.isBarcodeScanEnabled

        return true
    }

    /**
     * Handle task search completed event.
     * @param event The task search completed event.
     */
    @Subscribe
    fun handleTaskSearchCompletedEvent(event: TaskSearchCompletedEvent) {
        // The label is shown only when the search matched nothing. On a match, focus leaves the
        // field so the results can be used.
        showNoResultsFound(!event.hasTaskMatch)

        if (event.hasTaskMatch) {
            searchView!!.clearFocus()
        }
    }

    /**
     * Display or hide no results found view based on given flag.
     * @param show To show the no results found view.
     */
    private fun showNoResultsFound(show: Boolean) {
        // GONE rather than INVISIBLE, so a hidden label takes no layout space.
        noResultsFoundLabel!!.visibility = if (show) View.VISIBLE else View.GONE
    }

    /**
     * Assign the given service group as applied filter and disable query text change.
     * @param serviceGroupName The service group name.
     */
    fun assignServiceGroup(serviceGroupName: String?) {
        // A null, empty or whitespace-only name leaves the field editable; any other name locks it
        // so the filter text cannot be edited. The name is then put in the field with submit set
        // to false, so onQueryTextSubmit does not run. Finally the adapter is told to clear the
        // other group selections.
        val filter = serviceGroupName
        if (!StringUtils.isBlank(filter)) {
            //Disable search query change
            val searchQueryTexView = searchView?.findViewById<View>(R.id.search_src_text) as EditText
            searchQueryTexView.isEnabled = false
        }
        searchView?.setQuery(filter, false)
        serviceGroupAdapter?.unSelectOtherServiceGroup()
    }

    /**
     * Unassign the service group filter and enable search query change.
     */
    fun unassignServiceGroup() {
        // Emptying a field that held text also fires onQueryTextChange with empty text, which
        // shows the label, restores the strip and clears the presenter query; the field is then
        // unlocked.
        searchView?.setQuery("", false)
        val searchQueryTexView = searchView?.findViewById<View>(R.id.search_src_text) as EditText
        searchQueryTexView.isEnabled = true
    }

    private fun setPresenter() {
        // The activity is passed in three positions because it implements both
        // TaskListContract.Navigator and TaskListContract.ServiceManager. screenType sets the list
        // mode.
        taskListPresenter = TaskListPresenter(
                this,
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
                settingsPreferences!!,
                sessionValuesDataSource!!,
                InjectionCore.provideEventBus(),
                screenType,
                false
        )
    }

    private fun populateServiceGroupList() {
        // Runs through the use case handler and answers by callback. Only a non-empty result
        // replaces the adapter's list, so an empty result leaves the current groups in place.
        useCaseHandler.execute(getAllServiceGroupUseCase, object : UseCaseCallback<UseCaseResponse<List<ServiceGroup>>> {
            override fun onSuccess(response: UseCaseResponse<List<ServiceGroup>>?) {
                val responseData = response?.responseValue
                if (responseData!!.size > 0) {
                    serviceGroupAdapter?.serviceGroupList = responseData
                    serviceGroupAdapter?.notifyDataSetChanged()
                }
            }

            override fun onFailure(error: Exception) {
                // Falls back to a fixed message when the exception carries none.
                Logger.e(TAG, error.message ?: "Unable to get the service groups.", error)
            }
        })
    }

    /**
     * Task download, background upload and the service type screen do nothing on this search
     * screen.
     */
    override fun startTaskDownload(isAutomaticallyTriggered: Boolean?) {
        //Just ignore
    }

    override fun startBackgroundTaskUpload(isImmediate: Boolean) {
        //Just ignore
    }

    override fun showServiceTypeListScreen() {
        //Just ignore
    }

    /**
     * Lets the presenter close this screen.
     */
    override fun finishActivity() {
        finish()
    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        val id = item!!.itemId
        // The scan item is always consumed. If the preferred scanner is installed, a SCAN intent
        // limited to its package is started with SCAN_RESULT_CODE. Otherwise a dialog is shown
        // whose confirm action opens the scanner's store page.
        if (R.id.action_search_scan == id) {
            if (DeviceManager.isPreferredBarCodeScannerInstalled(this)) {
                val intent = Intent("com.google.zxing.client.android.SCAN")
                intent.`package` = "com.google.zxing.client.android"
                startActivityForResult(intent, SCAN_RESULT_CODE)
            } else {
                val title = getString(R.string.toast_barcode_download_tittle)
                val content = getString(R.string.toast_barcode_download_notif)
                AlertManager.showOptionsDialog(this, title, content, DialogInterface.OnClickListener { dialog1, which ->
                    val intent = Intent(Intent.ACTION_VIEW)
                    intent.data = Uri.parse("market://details?id=com.google.zxing.client.android")
                    startActivity(intent)
                })
            }
            return true
        } else if (android.R.id.home == id) {
            // The up arrow behaves like the back key.
            onBackPressed()
            return true
        }

        return super.onOptionsItemSelected(item)
    }

    public override fun onActivityResult(requestCode: Int, resultCode: Int, intent: Intent?) {
        // Only results for SCAN_RESULT_CODE are handled; any other request code is ignored.
        if (requestCode == SCAN_RESULT_CODE) {
            // Handle scan intent
            if (resultCode == Activity.RESULT_OK) {
                val barcode = intent?.getStringExtra("SCAN_RESULT")
                // Submits the barcode as a query (submit set to true), so it takes the same
                // onQueryTextSubmit path as typed text.
                searchView!!.setQuery(barcode, true)
                searchView!!.isIconified = false
                searchView!!.requestFocus()
            } else if (resultCode == Activity.RESULT_CANCELED) {
                val message = getString(R.string.toast_scan_canceled)
                ToastManager.showToast(this, message)
            }
        }
    }

    override fun onNewIntent(intent: Intent) {
        // Only stores the intent, so later getIntent() calls return it.
        setIntent(intent)
    }

    /**
     * Erase the search and service group selection upon close clicked.
     */
    private inner class CloseButtonListener : View.OnClickListener {
        /**
         * Resets every search condition. The text is cleared both directly and through setQuery,
         * all groups are unselected, and the presenter's query and filter are emptied. The field
         * is re-enabled because assignServiceGroup may have locked it, and the group strip is
         * shown again. The list itself is not reloaded here.
         */
        override fun onClick(v: View) {
            // Remove query text
            val searchQueryTexView = findViewById<EditText>(R.id.search_src_text)
            searchQueryTexView.setText("")
            searchView!!.setQuery("", false)
            // Remove service group selection
            serviceGroupAdapter?.unSelectAllServiceGroup()
            // Restore original conditions
            taskListPresenter?.setLastSearchQuery("")
            taskListPresenter?.setLastSelectedFilter("")
            val searchQueryTextView = searchView?.findViewById<View>(R.id.search_src_text) as EditText
            searchQueryTextView.isEnabled = true
            if (serviceGroupRecyclerView?.visibility == View.GONE) {
                serviceGroupRecyclerView?.visibility = View.VISIBLE
            }
        }
    }

    companion object {

        /**
         * Tag under which onCreate adds the list fragment.
         */
        private val FRAGMENT_TAG = "com.cynovio.holmes.TASK_LIST_FRAGMENT"

        private const val TAG = "SearchActivity"
        /**
         * Request code that onActivityResult matches to recognise a returning scan.
         */
        private val SCAN_RESULT_CODE = 1126

        /**
         * Builds the launching intent with the SEARCH screen type that onCreate reads into
         * screenType.
         */
        fun getDefaultIntent(context: Context): Intent {
            val intent = Intent(context, SearchActivity::class.java)
            intent.putExtra(TaskListActivity.EXTRA_SCREEN_TYPE, TaskListTypeRule.SEARCH.value)
            return intent
        }
    }
}

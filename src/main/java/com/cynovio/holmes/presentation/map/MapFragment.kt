/*
 * Shows a set of tasks as clustered markers on a Google map, either every task from the current
 * task screen's queues or one task passed in the launching intent. Tasks and their statuses are
 * loaded from local services when the view is first created, and the map is built in loadMap once
 * onMapReady supplies the GoogleMap. Markers are then added through a ClusterManager whose
 * renderer keeps a marker-id-to-task map. The click listener reads that map to show an info window
 * and an action mode that can start or open a task. An externally set TaskMapFilter decides, on
 * resume, whether markers are re-filtered by status, due date, service type and address.
 */
package com.cynovio.holmes.presentation.map

import android.Manifest
import android.annotation.SuppressLint
import android.content.Context
import android.content.pm.PackageManager
import android.location.Location
import android.os.Bundle
import android.support.v4.app.ActivityCompat
import android.support.v4.app.FragmentManager
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.ImageButton

import com.cynovio.holmes.R
import com.cynovio.holmes.commons.extensions.exception.messageOrClassname
import com.cynovio.holmes.commons.logs.Logger
import com.cynovio.holmes.commons.usecase.UseCaseCallback
import com.cynovio.holmes.commons.usecase.UseCaseRequest
import com.cynovio.holmes.commons.usecase.UseCaseResponse
import com.cynovio.holmes.commons.util.HttpUtil
import com.cynovio.holmes.commons.util.ResourceUtil
import com.cynovio.holmes.commons.util.collection.CollectionUtil
import com.cynovio.holmes.data.source.RemoteConfigDataSource
import com.cynovio.holmes.domain.usecase.task.ExecuteTaskActionUseCase
import com.cynovio.holmes.model.TaskPriority
import com.cynovio.holmes.model.repo.Task
import com.cynovio.holmes.model.repo.TaskScreen
import com.cynovio.holmes.model.repo.TaskStatus
import com.cynovio.holmes.presentation.BaseFragment
import com.cynovio.holmes.presentation.taskdetail.TaskDetailActivity
import com.cynovio.holmes.service.ServiceTypeService
import com.cynovio.holmes.service.TaskActionUpdateDetailService
import com.cynovio.holmes.service.TaskScreenService
import com.cynovio.holmes.service.TaskSearchService
import com.cynovio.holmes.service.TaskService
import com.cynovio.holmes.service.TaskStatusService
import com.cynovio.holmes.util.DateTimeUtil
import com.cynovio.holmes.util.InjectionCore
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.gms.maps.model.BitmapDescriptor
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.LatLngBounds
import com.google.android.gms.maps.model.Marker
import com.google.android.gms.maps.model.MarkerOptions
import com.google.maps.android.clustering.ClusterManager
import com.google.maps.android.clustering.algo.GridBasedAlgorithm
import com.google.maps.android.clustering.algo.PreCachingAlgorithmDecorator

import java.sql.SQLException
import java.text.ParseException
import java.util.Date
import java.util.LinkedList
import java.util.Random

class MapFragment : BaseFragment(), OnMapReadyCallback {
    // constants
    companion object {
        private val TAG = "MapFragment"
    }

    /**
     * Must be set through setTaskMapFilter before onResume runs, because onResume and
     * addClusterOrMarkerToMap dereference it with !!.
     */
    private var taskMapFilter: TaskMapFilter? = null
    private var mapView: View? = null
    private var inflater: LayoutInflater? = null

    private var taskStatusService: TaskStatusService? = null
    private var taskService: TaskService? = null
    private var currentLocation: Location? = null
    private var taskScreen: TaskScreen? = null
    private var taskMarkerRender: TaskMarkerRenderer? = null
    private var clusterManager: ClusterManager<TaskMarkerItem>? = null
    /**
     * True when all screen tasks are shown, false when the intent named a single task; it selects
     * how loadTaskStatuses picks statuses.
     */
    private var isMultipleTask = true

    private var taskActionUpdateDetailService: TaskActionUpdateDetailService? = null
    private var taskSearchService: TaskSearchService? = null
    private var serviceTypeService: ServiceTypeService? = null
    private var taskScreenService: TaskScreenService? = null
    private var map: GoogleMap? = null

    private val remoteConfigDataSource: RemoteConfigDataSource by lazy { InjectionCore.provideRemoteConfigDataSource() }

    private val taskList = mutableListOf<Task>()
    private val taskStatuses = mutableListOf<TaskStatus>()
    /**
     * Positions of markers added in the current pass, read once by GlobalLayoutListener to fit the
     * camera around them.
     */
    private val taskLocations: MutableList<LatLng> = LinkedList<LatLng>()
    /**
     * Maps a latitude already used by a marker to its longitude, so addOffsetToMarkers can spot a
     * second task at the exact same point; one entry per latitude, so a new longitude for the same
     * latitude replaces the old one.
     */
    private val markerLongLatMap: MutableMap<Double, Double> = HashMap<Double, Double>()
    /**
     * Marker items keyed by mobileTaskId, so filtering can remove the item previously added for a
     * task; an entry is replaced when the same task is added again.
     */
    private val taskMarkerItemMap: MutableMap<Int, TaskMarkerItem> = hashMapOf<Int, TaskMarkerItem>()

    private val supportManager: FragmentManager
        get() = (activity as MapActivity).supportFragmentManager

    /**
     * Keyed by marker id, as produced by the current renderer; it throws if read before loadMap
     * has created a renderer.
     */
    val markerTaskMap: Map<String, Task>?
        get() = taskMarkerRender!!.markerOptionsTaskMap

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        taskStatusService = TaskStatusService()
        taskService = TaskService()
        taskScreen = (activity as MapActivity).taskScreen
        currentLocation = sessionPreferences.getCurrentLocation(remoteConfigDataSource.locationMaxAgeInMillis)

        // Any value other than 0 switches to single-task mode, including a null from a missing
        // activity or intent.
        val taskId = activity?.intent?.getIntExtra(MapActivity.EXTRA_TASK_ID, 0)
        if (taskId != 0) {
            isMultipleTask = false
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        super.onCreateView(inflater, container, savedInstanceState)
        Logger.i(TAG, "Create fragment = Task Map")

        this.inflater = inflater
        // The layout is inflated and the map requested only once, so a later onCreateView reuses
        // the same view and map.
        if (this.mapView == null && this.map == null) {
            this.mapView = inflater.inflate(R.layout.fragment_map, container, false)
            //Google map initialization
            val mapFragment = childFragmentManager.findFragmentById(R.id.location_map) as SupportMapFragment
            mapFragment.getMapAsync(this)

            mapView!!.findViewById<ImageButton>(R.id.filter_button).setOnClickListener(FilterButtonListener())

        }

        // Tasks load before statuses because single-task mode reads the first loaded task's
        // status; the empty check keeps the lists from being filled twice.
        if (taskList.isEmpty()) {
            loadTasks()
            loadTaskStatuses()
        }

        return mapView
    }

    override fun onResume() {
        super.onResume()

        // The map is rebuilt only when a filter is active; otherwise the markers placed by
        // onMapReady stay as they are.
        if (taskMapFilter!!.isApplyMapFilter) {
            loadMap()
        }
        Logger.i(TAG, "Resume fragment = Task Map")
    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        // Any options item, such as Up, pops this fragment's back stack before default handling.
        fragmentManager?.popBackStack()
        return super.onOptionsItemSelected(item)
    }

    /**
     * Only tasks with coordinates are considered; each is added or removed depending on whether it
     * passes every filter.
     */
    private fun filterTaskOnMap() {
        for (task in taskList) {

            if (isLatLongNull(task)) {
                val isShowByStatus = isMarkerShowByStatus(task)

                // The due date check runs only when the status check passed, so a failed status
                // gives false here and the other filters are skipped by &&.
                val isShowByDueDate = if (isShowByStatus) {
                    isMarkerShowByDueDate(task)
                } else {
                    isShowByStatus
                }
                addOrRemoveMarkersOrClusters(task, isShowByDueDate && isMarkerShowByOtherFilters(task))
            }
        }
        // Reclusters so additions and removals show on the map.
        clusterManager!!.cluster()
    }

    /**
     * With a parsed due date and isIncludeEarlierDate, a task passes only when it is strictly
     * before a positive filter date. Without earlier dates, it passes only on an exact millisecond
     * match. Without a filter date (dueDate below 1) it passes unless earlier dates are requested.
     * Example: filter dueDate 0, isIncludeEarlierDate false, task due any day gives true. A task
     * with no due date and a positive filter date gives false.
     */
    fun isMarkerShowByDueDate(task: Task): Boolean {
        val taskDueDate = formatDueDate(task)

        if (taskDueDate != null) {
            if (taskMapFilter!!.isIncludeEarlierDate) {
                return taskMapFilter!!.dueDate > 0 && taskDueDate.time < taskMapFilter!!.dueDate
            }
        }

        if (taskDueDate != null) {
            if (taskMapFilter!!.dueDate > 0) {
                return taskDueDate.time == taskMapFilter!!.dueDate
            }
        }

        return if (!taskMapFilter!!.isIncludeEarlierDate) {
            taskMapFilter!!.dueDate < 1
        } else false


    }

    /**
     * An empty status list lets every task through; otherwise the task's status label must be in
     * it.
     */
    fun isMarkerShowByStatus(task: Task): Boolean {
        return if (taskMapFilter!!.tasksStatus!!.isNotEmpty()) {
            taskMapFilter!!.tasksStatus!!.contains(task.taskStatus)
        } else true
    }

    /**
     * Each filter narrows only while the previous ones passed. The service type is checked only
     * when the task's type is found. City, province and zip code are compared only when both the
     * filter value and the task's value are non-empty, so a task missing a city still passes a
     * city filter.
     */
    fun isMarkerShowByOtherFilters(task: Task): Boolean {
        var isMarkerShow = true
        val serviceTypeById = getServiceTypeService().getServiceTypeById(task.serviceTypeId!!)
        if (serviceTypeById != null) {
            isMarkerShow = if (!TextUtils.isEmpty(taskMapFilter!!.serviceType)) {
                serviceTypeById.name == taskMapFilter!!.serviceType
            } else true
        }

        val dispatchAddress = task.dispatchAddress
        if (isMarkerShow) {
            if (!TextUtils.isEmpty(dispatchAddress!!.city)) {
                if (!TextUtils.isEmpty(taskMapFilter!!.city)) {
                    isMarkerShow = dispatchAddress.city == taskMapFilter!!.city
                }
            }
        }

        if (isMarkerShow) {
            if (!TextUtils.isEmpty(taskMapFilter!!.province)) {
                if (!TextUtils.isEmpty(dispatchAddress!!.province)) {
                    isMarkerShow = dispatchAddress.province == taskMapFilter!!.province
                }
            }
        }

        if (isMarkerShow) {
            if (!TextUtils.isEmpty(taskMapFilter!!.zipCode)) {
                if (!TextUtils.isEmpty(dispatchAddress!!.zipCode)) {
                    isMarkerShow = dispatchAddress.zipCode == taskMapFilter!!.zipCode
                }
            }
        }

        return isMarkerShow
    }

    /**
     * Removal relies on taskMarkerItemMap, so a task never added is ignored.
     */
    fun addOrRemoveMarkersOrClusters(task: Task, show: Boolean) {
        if (show) {
            addMarkerToCluster(task)
        } else {
            removeMarkersToCluster(task)
        }
    }

    private fun loadTasks() {
        Logger.i(TAG, "Loading tasks from db..")
        val taskId = activity?.intent?.getIntExtra(MapActivity.EXTRA_TASK_ID, 0)
        val serviceGroupId = sessionPreferences.serviceGroupId
        // With a task id only that task is loaded, and a missing task throws on !!. Otherwise
        // tasks from each queue of the screen read by session id are appended in queue order.
        if (taskId != null && taskId != 0) {
            val task = getTaskSearchService().findTaskById(taskId)
            taskList.add(task!!)
        } else {
            for (queue in getTaskScreen()!!.queues!!) {
                // A task returned by more than one queue is appended once per queue.
                taskList.addAll(getTaskSearchService().findTasks(serviceGroupId!!, queue.androidExpression!!))
            }
        }
    }

    /**
     * Only statuses found by label are kept; a task whose status is not in taskStatuses gets no
     * marker in addMarkerToCluster.
     */
    private fun loadTaskStatuses() {

        if (isMultipleTask) {
            for (status in taskScreen!!.filters!!) {
                val taskStatus = taskStatusService!!.findByLabel(status)
                if (taskStatus != null) {
                    taskStatuses.add(taskStatus)
                }
            }
        } else {
            val status = CollectionUtil.getFirst(taskList)!!.taskStatus
            if (status != null) {
                val taskStatus = taskStatusService!!.findByLabel(status)
                if (taskStatus != null) {
                    taskStatuses.add(taskStatus)
                }
            }

        }

    }

    /**
     * Does nothing until onMapReady has set map. Each call builds a fresh ClusterManager and
     * renderer, clears every marker already on the map and re-adds items, so it is also how the
     * map refreshes after starting a task.
     */
    fun loadMap() {
        if (map != null) {
            clusterManager = ClusterManager(activity!!, map)
            // Grid clustering wrapped in a pre-caching decorator, as provided by the maps utility
            // library.
            clusterManager!!.algorithm = PreCachingAlgorithmDecorator(GridBasedAlgorithm())
            taskMarkerRender = TaskMarkerRenderer((activity as Context?)!!, map!!, clusterManager!!)
            map!!.clear()
            // The cluster manager reclusters whenever the camera stops moving.
            map!!.setOnCameraIdleListener(clusterManager)

            // The global layout listener fits the camera after layout; newLatLngBounds with
            // padding needs the map to have its size.
            if (mapView!!.viewTreeObserver.isAlive) {
                mapView!!.viewTreeObserver.addOnGlobalLayoutListener(GlobalLayoutListener())
            }

            addClusterOrMarkerToMap()
        }
    }

    private fun addClusterOrMarkerToMap() {
        // Both are cleared so camera bounds and same-location offsets start over for this pass.
        taskLocations.clear()
        markerLongLatMap.clear()
        // With an active filter, the old items are dropped and only matching tasks are re-added;
        // otherwise every task with coordinates is added.
        if (taskMapFilter!!.isApplyMapFilter) {
            clusterManager!!.clearItems()
            filterTaskOnMap()
        } else {
            for (task in taskList) {
                if (isLatLongNull(task)) {
                    addMarkerToCluster(task)
                }
            }
        }

        // The current position is added straight to the map, not to the cluster manager, so it is
        // never clustered.
        if (currentLocation != null) {
            val currentLocationLatLng = LatLng(currentLocation!!.latitude, currentLocation!!.longitude)
            map!!.addMarker(MarkerOptions()
                .position(currentLocationLatLng)
                .title("You")
                .icon(BitmapDescriptorFactory.fromResource(R.drawable.icon_map_current_position)))
        }
        // The renderer is attached after the items are added.
        clusterManager!!.setRenderer(taskMarkerRender)
    }

    private fun addMarkerToCluster(task: Task) {
        // Tasks whose status label is not in taskStatuses are skipped entirely.
        val taskStatus = getTaskStatus(task.taskStatus)
        if (taskStatus != null) {
            val taskMarkerItem = createTaskMarkerItem(task, taskStatus.androidMapIcon)
            taskLocations.add(taskMarkerItem.position)
            taskMarkerItemMap[task.mobileTaskId] = taskMarkerItem
            clusterManager!!.addItem(taskMarkerItem)
        }
    }

    private fun removeMarkersToCluster(task: Task) {
        val taskMarkerItem = taskMarkerItemMap[task.mobileTaskId]
        if (taskMarkerItem != null) {
            val taskItem = taskMarkerItem.task
            if (taskItem!!.mobileTaskId == task.mobileTaskId) {
                clusterManager!!.removeItem(taskMarkerItem)
                taskMarkerItemMap.remove(task.mobileTaskId)
            }
        }
    }

    /**
     * High-priority tasks get a fixed drawable; others use the status's icon name, which throws on
     * !! when null. The !! on the position holds because callers pass only tasks that have a
     * dispatch address.
     */
    private fun createTaskMarkerItem(task: Task, iconName: String?): TaskMarkerItem {
        val markerIcon: BitmapDescriptor
        markerIcon = if (TaskPriority.HighPriority
                .intValue == task.priority) {
            val resId = ResourceUtil.getDrawableResId(activity!!, "icon_task_high_priority")
            BitmapDescriptorFactory.fromResource(resId)
        } else {
            val customResourceID = ResourceUtil.getDrawableResId(activity!!, iconName!!)
            BitmapDescriptorFactory.fromResource(customResourceID)
        }
        val latLng = addOffsetToMarkers(task)
        return TaskMarkerItem(latLng!!, markerIcon, task)
    }

    /**
     * The first task at a point keeps its exact coordinates and records them. A later task whose
     * latitude and longitude both match a recorded pair is shifted by a random offset, and the
     * shifted pair is recorded too. Example: two tasks at (45.0, -73.0) give the first marker at
     * exactly that point and the second a few metres away.
     */
    private fun addOffsetToMarkers(task: Task): LatLng? {
        var latLng: LatLng? = null
        val dispatchAddress = task.dispatchAddress
        if (dispatchAddress != null) {
            if (markerLongLatMap.isNotEmpty() && markerLongLatMap[dispatchAddress.latitude] != null && isAnotherTaskOnSameLocation(task)) {

                if (isAnotherTaskOnSameLocation(task)) {
                    val newLatitude = dispatchAddress.latitude!!.plus(generateDistanceOffset())
                    val newLongitude = dispatchAddress.longitude!!.plus(generateDistanceOffset())
                    markerLongLatMap[newLatitude] = newLongitude
                    latLng = LatLng(newLatitude, newLongitude)
                }
            } else {
                markerLongLatMap[dispatchAddress.latitude] = dispatchAddress.longitude
                latLng = LatLng(dispatchAddress.latitude!!, dispatchAddress.longitude!!)
            }
        }
        return latLng
    }

    private fun isAnotherTaskOnSameLocation(task: Task): Boolean {
        return task.dispatchAddress!!.longitude == markerLongLatMap[task.dispatchAddress!!.latitude]
    }

    private fun generateDistanceOffset(): Double {
        // nextDouble is in [0, 1), so each offset lies in [-0.00004, 0.00006) degrees, biased
        // slightly toward positive shifts.
        return ((Random().nextDouble() - 0.4) / 10000)
    }

    /**
     * Formats the due date and parses it back, so the result holds only the fields the formatter
     * prints; parse errors are logged and yield null.
     */
    fun formatDueDate(task: Task): Date? {
        var dueDate: Date? = null
        try {
            if (task.dueDate != null) {
                dueDate = DateTimeUtil.WEB_UI_DATE_FORMATTER.parse(DateTimeUtil.WEB_UI_DATE_FORMATTER.format(task.dueDate!!))
            }
        } catch (e: ParseException) {
            Logger.w(TAG, e.messageOrClassname())
        }

        return dueDate
    }

    private fun getTaskStatus(status: String?): TaskStatus? {
        for (taskStatus in taskStatuses) {
            if (taskStatus.label == status) {
                return taskStatus
            }
        }
        return null
    }

    /**
     * Returns true only when the task has a dispatch address whose coordinates are present, per
     * isLatLngNotEmpty.
     */
    fun isLatLongNull(task: Task): Boolean {
        return task.dispatchAddress != null && task.dispatchAddress!!.isLatLngNotEmpty
    }

    /**
     * Reads the screen by the id stored in session preferences, not the taskScreen field taken
     * from the activity.
     */
    fun getTaskScreen(): TaskScreen? {
        return if (sessionPreferences.taskScreenId != null) {
            getTaskScreenService().findById(sessionPreferences.taskScreenId!!)
        } else null
    }

    /**
     * Stored as given; nothing reloads here, the next onResume or loadMap uses it.
     */
    fun setTaskMapFilter(taskMapFilter: TaskMapFilter) {
        this.taskMapFilter = taskMapFilter
    }

    /**
     * The service getters below each create their service on first use and reuse it afterwards.
     */
    private fun getTaskScreenService(): TaskScreenService {

        if (taskScreenService == null) {
            taskScreenService = TaskScreenService()
        }

        return taskScreenService!!
    }

    private fun getServiceTypeService(): ServiceTypeService {
        if (serviceTypeService == null) {
            serviceTypeService = ServiceTypeService()
        }
        return serviceTypeService!!
    }

    fun getTaskSearchService(): TaskSearchService {

        if (taskSearchService == null) {
            taskSearchService = TaskSearchService()
        }

        return taskSearchService!!
    }

    fun getTaskActionUpdateDetailService(): TaskActionUpdateDetailService {
        if (taskActionUpdateDetailService == null) {
            taskActionUpdateDetailService = TaskActionUpdateDetailService()
        }

        return taskActionUpdateDetailService!!
    }

    @SuppressLint("MissingPermission")
    override fun onMapReady(googleMap: GoogleMap) {
        this.map = googleMap
        this.map!!.mapType = GoogleMap.MAP_TYPE_NORMAL

        // Without either location permission this returns before the click listener and loadMap,
        // so no task markers are placed from here.
        if (ActivityCompat.checkSelfPermission(activity!!, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(activity!!, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return
        }

        this.map!!.isMyLocationEnabled = true
        this.map!!.isTrafficEnabled = true
        this.map!!.isIndoorEnabled = true
        this.map!!.isBuildingsEnabled = true
        this.map!!.uiSettings.isZoomControlsEnabled = true
        this.map!!.setOnMarkerClickListener(OnMarkerClickListener())

        val uiSettings = map!!.uiSettings
        uiSettings.isZoomControlsEnabled = true

        loadMap()
    }

    /**
     * Keeps the last action mode so a new click finishes the previous one before opening another.
     */
    private inner class OnMarkerClickListener : GoogleMap.OnMarkerClickListener {
        private var lastActionModeCallback: ActionModeCallback? = null

        override fun onMarkerClick(marker: Marker): Boolean {
            lastActionModeCallback?.finish()
            val markerTask = markerTaskMap!![marker.id]

            if (map != null && markerTask != null) {
                // The adapter is swapped for each click so the info window renders the clicked
                // task.
                map!!.setInfoWindowAdapter(MarkerWindowAdapter(inflater!!, markerTask))
            }
            if (!marker.isInfoWindowShown) {
                marker.showInfoWindow()
            }

            // Stub tasks show an info window but get no action mode.
            if (markerTaskMap != null && markerTask != null && !markerTask.isStub) {
                lastActionModeCallback = ActionModeCallback(marker, markerTask)
                activity?.startActionMode(lastActionModeCallback)
            }
            // Returning false keeps the map's default marker handling, which centres the camera on
            // the marker.
            return false
        }
    }

    private inner class ActionModeCallback(private val marker: Marker, private val task: Task?) : android.view.ActionMode.Callback {
        private var actionMode: android.view.ActionMode? = null

        override fun onCreateActionMode(mode: android.view.ActionMode, menu: Menu): Boolean {
            actionMode = mode
            mode.menuInflater.inflate(R.menu.map_marker_menu, menu)

            // The Start item is hidden when the task is already editable on this screen.
            if (task != null && taskService!!.isTaskEditable(task, taskScreen)) {
                val startItem = menu.findItem(R.id.start_task)
                startItem.isVisible = false
            }

            return true
        }

        /**
         * Returning false tells the framework the menu was not changed.
         */
        override fun onPrepareActionMode(mode: android.view.ActionMode, menu: Menu) = false

        override fun onActionItemClicked(mode: android.view.ActionMode, item: MenuItem): Boolean {
            val id = item.itemId

            // Both handled items close the action mode, which in turn hides the info window.
            return if (R.id.start_task == id) {
                startTask()
                mode.finish()
                true
            } else if (R.id.view_task == id) {
                viewTask()
                mode.finish()
                true
            } else {
                false
            }
        }

        /**
         * loadMap runs right after the start request is handed to the handler.
         */
        fun startTask() {
            handleActionSelected()
            loadMap()
        }

        private fun handleActionSelected() {
            try {
                // The task opens once the action is saved; without a Start action it opens as is.
                taskScreen!!.getActionByLabel("Start")?.let {
                    // The request carries the Start action, the screen, the current network
                    // availability and the clicked task.
                    val request = ExecuteTaskActionUseCase.Request(it, taskScreen!!, HttpUtil.isNetworkAvailable(), task = task)
                    InjectionCore.provideUseCaseHandler().execute(InjectionCore.provideExecuteTaskActionUseCase(activity!!), UseCaseRequest(request),
                            object : UseCaseCallback<UseCaseResponse<ExecuteTaskActionUseCase.Response>> {
                                override fun onSuccess(response: UseCaseResponse<ExecuteTaskActionUseCase.Response>?) {
                                    viewTask()
                                    Logger.i(TAG, "Task has been started")
                                }

                                // On failure the error is only logged and the task detail screen
                                // is not opened.
                                override fun onFailure(error: Exception) {
                                    Logger.e(TAG, "Error starting task.", error)
                                }
                            })
                } ?: viewTask()
            } catch (e: SQLException) {
                Logger.e(TAG, "Error starting task.", e)
            }
        }

        fun viewTask() {
            Logger.i(TAG, "Page Navigation: Map > Task Details")
            // Opens the detail screen with the task's mobile id and number; it throws if the task
            // is null.
            TaskDetailActivity.startActivityFrom(activity!!, task!!.mobileTaskId, task.taskNumber)
        }

        /**
         * Runs for every way the action mode ends, so the marker's info window never outlives it.
         */
        override fun onDestroyActionMode(mode: android.view.ActionMode) {
            marker.hideInfoWindow()
        }

        /**
         * actionMode is set in onCreateActionMode, so this throws if the mode was never created.
         */
        fun finish() {
            actionMode!!.finish()
        }
    }

    /**
     * Runs once per registration: it fits the camera on the first layout pass, then unregisters
     * itself.
     */
    private inner class GlobalLayoutListener : ViewTreeObserver.OnGlobalLayoutListener {
        private var refreshMap = true

        override fun onGlobalLayout() {
            if (refreshMap) {
                val builder = LatLngBounds.Builder()
                for (latLng in taskLocations) {
                    builder.include(latLng)
                }

                var currentLatLng: LatLng? = null
                if (currentLocation != null) {
                    currentLatLng = LatLng(currentLocation!!.latitude, currentLocation!!.longitude)
                    builder.include(currentLatLng)
                }

                // LatLngBounds.Builder.build throws with no points, so the camera moves only when
                // at least one position was included; 30 is the padding in pixels.
                if (taskLocations.size > 0 || currentLocation != null) {
                    val bound = builder.build()
                    map!!.moveCamera(CameraUpdateFactory.newLatLngBounds(bound, 30))
                }

                // With a known location the camera recentres on it one zoom level out from the
                // fitted view, for example fitted zoom 12 becomes 11.
                if (currentLatLng != null) {
                    val zoom = map!!.cameraPosition.zoom
                    val newZoom = zoom - 1
                    map!!.animateCamera(CameraUpdateFactory.newLatLngZoom(currentLatLng, newZoom))
                }

                // The flag blocks a second pass if another layout arrives before removal takes
                // effect.
                refreshMap = false
                val observer = mapView?.viewTreeObserver
                if (observer != null && observer.isAlive) {
                    observer.removeOnGlobalLayoutListener(this)
                }
            }
        }
    }

    /**
     * Passes the loaded statuses and tasks to the activity, which shows the filter screen.
     */
    private inner class FilterButtonListener : View.OnClickListener {

        override fun onClick(v: View) {
            (activity as MapActivity).showFilterFragment(taskStatuses, taskList)
        }
    }
}

/*
 * Drives the task list screen, turning view clicks, selection changes and sync notices into use
 * case calls and list refreshes. On start it queues a background upload and fetches the task
 * screens. Once a screen is chosen it is stored in activeTaskScreen, and loadFilter then picks a
 * loader by the list type rule (task list, search, outgoing or history). Most loaders read
 * activeTaskScreen and lastSelectedFilter, so they only work after a screen has loaded. Selection
 * state lives in selectedList and selectedStatusList, which feed the action mode events. Task
 * actions are split into validated and unvalidated paths, and ExecuteTaskActionCallback finishes
 * them.
 */
package com.cynovio.holmes.presentation.tasklist

import android.content.Context
import android.os.Handler
import android.support.v7.view.ActionMode
import android.text.TextUtils
import android.util.SparseArray
import com.cynovio.holmes.broadcast.EventBusWrapper
import com.cynovio.holmes.commons.broadcast.event.EventBusFactory
import com.cynovio.holmes.commons.logs.Logger
import com.cynovio.holmes.commons.usecase.UseCase
import com.cynovio.holmes.commons.usecase.UseCaseCallback
import com.cynovio.holmes.commons.usecase.UseCaseHandler
import com.cynovio.holmes.commons.usecase.UseCaseNoPayload
import com.cynovio.holmes.commons.usecase.UseCaseRequest
import com.cynovio.holmes.commons.usecase.UseCaseResponse
import com.cynovio.holmes.commons.util.HttpUtil
import com.cynovio.holmes.commons.util.collection.CollectionUtil
import com.cynovio.holmes.commons.util.collection.Filter
import com.cynovio.holmes.data.source.ServiceTypeDataSource
import com.cynovio.holmes.data.source.SessionValuesDataSource
import com.cynovio.holmes.data.source.SettingsDataSource
import com.cynovio.holmes.data.source.TaskDetailSessionDataSource
import com.cynovio.holmes.data.source.local.TaskDetailSessionLocalDataSource
import com.cynovio.holmes.domain.model.UserLocationModel
import com.cynovio.holmes.domain.usecase.form.ValidateFormFieldsUseCase
import com.cynovio.holmes.domain.usecase.task.ExecuteTaskActionUseCase
import com.cynovio.holmes.domain.usecase.task.GetAllActiveTaskBySearchQueryUseCase
import com.cynovio.holmes.domain.usecase.task.GetAllActiveTaskByServiceGroupUseCase
import com.cynovio.holmes.domain.usecase.task.GetAllActiveTaskUseCase
import com.cynovio.holmes.domain.usecase.task.GetAllHistoryTaskUseCase
import com.cynovio.holmes.domain.usecase.task.GetAllTaskScreenUseCase
import com.cynovio.holmes.domain.usecase.task.LoadTaskListUseCase
import com.cynovio.holmes.domain.usecase.task.TaskDeleteUseCase
import com.cynovio.holmes.domain.usecase.task.UndoActionUseCase
import com.cynovio.holmes.domain.usecase.user.UserMonitoringUpdateUseCase
import com.cynovio.holmes.model.Action
import com.cynovio.holmes.model.EventStatus
import com.cynovio.holmes.model.TaskValidationResult
import com.cynovio.holmes.model.repo.ServiceGroup
import com.cynovio.holmes.model.repo.Task
import com.cynovio.holmes.model.repo.TaskScreen
import com.cynovio.holmes.presentation.LogoutEvent
import com.cynovio.holmes.presentation.TaskScreenComparator
import com.cynovio.holmes.presentation.TaskSearchCompletedEvent
import com.cynovio.holmes.presentation.tasklist.domain.TaskListItemViewModel
import com.cynovio.holmes.presentation.tasklist.domain.TaskListTypeRule
import com.cynovio.holmes.presentation.tasklist.event.ActionModeCancelEvent
import com.cynovio.holmes.presentation.tasklist.event.TaskActionRequestFailureEvent
import com.cynovio.holmes.presentation.tasklist.event.TaskActionRequestSuccessEvent
import com.cynovio.holmes.presentation.tasklist.event.TaskListCancelRequestEvent
import com.cynovio.holmes.presentation.tasklist.event.TaskListTriggerActionModeEvent
import com.cynovio.holmes.service.TaskActionUpdateDetailService
import com.cynovio.holmes.service.TaskService
import com.cynovio.holmes.service.intent.TaskSyncChangeType
import com.cynovio.holmes.util.AlertManager
import com.cynovio.holmes.util.InjectionCore
import org.apache.commons.lang3.StringUtils
import java.util.ArrayList
import java.util.Arrays
import java.util.Collections

class TaskListPresenter(
        private val context: Context,
        private val view: TaskListContract.View,
        private val navigator: TaskListContract.Navigator,
        private val serviceManager: TaskListContract.ServiceManager,
        private val useCaseHandler: UseCaseHandler,
        private val getAllActiveTasksBySearchQuery: GetAllActiveTaskBySearchQueryUseCase,
        private val getAllActiveTaskUseCase: GetAllActiveTaskUseCase,
        private val getAllTaskScreenUseCase: GetAllTaskScreenUseCase,
        private val getAllActiveTaskByServiceGroupUseCase: GetAllActiveTaskByServiceGroupUseCase,
        private val getAllPendingSubmitTaskUseCaseUseCase: UseCaseNoPayload<UseCaseRequest<*>, UseCaseResponse<List<TaskListItemViewModel>>>,
        private val loadTaskListUseCase: LoadTaskListUseCase,
        private val taskDeleteUseCase: UseCase<UseCaseRequest<TaskDeleteUseCase.Request>, UseCaseResponse<TaskDeleteUseCase.Response>>,
        private val monitoringUpdateUseCase: UserMonitoringUpdateUseCase,
        private val executeTaskActionUseCase: UseCase<UseCaseRequest<ExecuteTaskActionUseCase.Request>, UseCaseResponse<ExecuteTaskActionUseCase.Response>>,
        private val getAllHistoryTaskUseCase: GetAllHistoryTaskUseCase,
        private val undoActionUseCase: UseCase<UseCaseRequest<UndoActionUseCase.Request>, UseCaseResponse<Void>>,
        private val settingsDataSource:SettingsDataSource,
        private val sessionValuesDataSource: SessionValuesDataSource,
        private var eventBus: EventBusWrapper,
        taskListTypeRule: String,
        private var isTaskFromNotif: Boolean
) : TaskListContract.Presenter {


    // Log tag passed to every Logger call in this presenter and its callbacks.
    private val TAG = TaskListPresenter::class.java.simpleName

    // The constructor string must map to a known rule; otherwise building the presenter throws
    // NullPointerException.
    private var taskListTypeRule: TaskListTypeRule = TaskListTypeRule.fromString(taskListTypeRule) ?: throw NullPointerException()

    // Set only by onTaskScreenLoaded, so it stays null until the task screens have loaded. The
    // action paths and the service group loader throw NullPointerException while it is null; the
    // other loaders skip their load.
    private var activeTaskScreen: TaskScreen? = null
    private var lastSearchQuery: String? = null
    // Mobile task ids of the checked rows, in the order they were checked. It is a list, so
    // checking the same id twice stores it twice.
    private var selectedList: MutableList<Int> = ArrayList()
    override fun getSelectedList() = selectedList
    // Copies the ids into a new mutable list, so later check and uncheck calls never change the
    // caller's list.
    override fun setSelectedList(ids: List<Int>) { selectedList = ids.toMutableList() }
    // Service group id of the active filter. Null means no filter; in the task list mode a
    // non-null value, even an empty one, routes loads through the service group loader.
    private var lastSelectedFilter: String? = null
    // Set by the first back press on the root task list and reset 2000 ms later by a delayed post.
    private var backButtonPressedOnce = false
    // Maps each checked mobile task id to its task status. Because SparseArray orders entries by
    // key, index 0 always holds the smallest checked id.
    private var selectedStatusList: SparseArray<String> = SparseArray()

    private var taskListActionAlertManager = TaskListActionAlertManager(context)
    private var validateFormFieldUseCase = InjectionCore.provideValidateFormFieldsUseCase(context)
    private var taskDetailSession: TaskDetailSessionDataSource = TaskDetailSessionLocalDataSource.getInstance(context)

    // Runs at construction, so the view holds this presenter and knows the list type before start
    // is called.
    init {
        view.presenter = this
        view.setTaskListTypeRule(this.taskListTypeRule)
    }

    // The upload is queued without the immediate flag. The list itself is not loaded here; it
    // loads only after getTaskScreen picks a screen and onTaskScreenLoaded calls loadFilter.
    override fun start() {
        startTaskUpload(false)
        getTaskScreen(isTaskFromNotif)
    }


    override fun stop() {

    }

    override fun onCreateFabBtnClick() {
        navigator.showServiceTypeListScreen()
    }

    // Deletes the single task the user just saved and reloads the list on success. A failure is
    // only logged.
    override fun handleUndoTaskSave(task: Task) {
        val request = TaskDeleteUseCase.Request.newInstance(task)
        useCaseHandler.execute(taskDeleteUseCase, UseCaseRequest(request), object : UseCaseCallback<UseCaseResponse<TaskDeleteUseCase.Response>> {

            override fun onSuccess(response: UseCaseResponse<TaskDeleteUseCase.Response>?) {
                loadTaskList()
            }

            override fun onFailure(error: Exception) {
                Logger.e(TAG, "Error encountered while trying to delete task: " + task.toLogString(), error)
            }
        })
    }

    override fun onSelectedTaskAction(context: Context, taskListItemViewModels: List<TaskListItemViewModel>
                                      , displayAlertContent: Boolean, screen: TaskScreen, action: Action, serviceTypeDataSource: ServiceTypeDataSource) {
        // Network availability is sampled once, when the request is built. The callback uses the
        // action and alert flag to decide between an undo message and an immediate upload.
        val request = ExecuteTaskActionUseCase.Request(action, screen, HttpUtil.isNetworkAvailable(), taskListItemViewModels)
        useCaseHandler.execute(executeTaskActionUseCase, UseCaseRequest<ExecuteTaskActionUseCase.Request>(request), ExecuteTaskActionCallback(action, displayAlertContent))
    }

    // In the task list mode, a second press within 2000 ms hides the app. Any other mode closes
    // the activity instead.
    override fun handleOnBackPressOnRootScreen() {
        if (TaskListTypeRule.TASK_LIST == taskListTypeRule) {
            if (backButtonPressedOnce) {
                view.hideApplication()
            }
            backButtonPressedOnce = true
            // Handler() binds to the calling thread's Looper, so this must be called on a thread
            // that has one, such as the main thread.
            Handler().postDelayed({ backButtonPressedOnce = false }, 2000)
        } else {
            navigator.finishActivity()
        }
    }

    // Undoes the action on all given tasks in one request and reloads the list on success.
    override fun handleUndoAction(selectedTasks: List<Task>) {
        val request = UndoActionUseCase.Request()
        request.setTask(selectedTasks)
        useCaseHandler.execute(undoActionUseCase, UseCaseRequest(request), object : UseCaseCallback<UseCaseResponse<Void>> {
            override fun onSuccess(response: UseCaseResponse<Void>?) {
                loadTaskList()
            }

            override fun onFailure(error: Exception) {
                Logger.e(TAG, "Error encountered while trying to undo task action.", error)

            }
        })
    }

    override fun startTaskUpload(isImmediate: Boolean) {
        serviceManager.startBackgroundTaskUpload(isImmediate)
    }

    // Logout is always posted on the injected bus. For a user-initiated logout with pending
    // uploads, it waits for the dialog to run the Runnable. Inactivity shows the timed-out message
    // first, and every other trigger, including null, posts at once.
    override fun onLogout(logoutTrigger: LogoutEvent.Trigger?) {
        if (hasPendingTasksToUpload() && LogoutEvent.Trigger.USER_INITIATED == logoutTrigger) {
            view.showLogoutDialog(true, Runnable {
                eventBus.post(LogoutEvent(logoutTrigger))
            })
        } else if (LogoutEvent.Trigger.INACTIVITY == logoutTrigger) {
            view.showSessionTimedOutMessage(true)
            eventBus.post(LogoutEvent(logoutTrigger))
        } else {
            eventBus.post(LogoutEvent(logoutTrigger))
        }
    }

    // Clears the last new and dirty task ids before each load. In search mode a service group
    // filter takes priority over the query, and when both are empty nothing is loaded. Other modes
    // load all active tasks unless a filter is set.
    override fun loadTaskList() {
        taskDetailSession.clearLastNewTaskId()
        taskDetailSession.clearLastDirtyTaskId()
        if (taskListTypeRule == TaskListTypeRule.SEARCH) {
            if (StringUtils.isNotEmpty(lastSelectedFilter)) {
                loadAllActiveTaskByServiceGroupUpdateView()
            } else if (StringUtils.isNotEmpty(lastSearchQuery)) {
                loadTasksBySearchQuery()
            }
        } else {
            if (lastSelectedFilter == null) {
                loadAllActiveTasksToView()
            } else {
                loadAllActiveTaskByServiceGroupUpdateView()
            }
        }
    }

    // Chooses the loader by list type. Only the task list and other remaining modes start a task
    // download, passing the automatic flag through, before loading.
    override fun loadFilter(isAutomaticallyTriggered: Boolean?) {
        taskDetailSession.clearLastDirtyTaskId()
        taskDetailSession.clearLastNewTaskId()
        when (taskListTypeRule) {
            TaskListTypeRule.OUTGOING -> loadAllPendingSubmitTaskToView()
            TaskListTypeRule.HISTORY -> loadAllHistoryTaskToView()
            TaskListTypeRule.SEARCH -> loadTaskList()
            else -> {
                serviceManager.startTaskDownload(isAutomaticallyTriggered)
                loadTaskList()
            }
        }
    }

    // Reacts to sync changes for each mode. Outgoing reloads only for unassign, archive, purge or
    // forbidden changes. History always reloads, and the task list reloads on download completion
    // or unassign. Search checks the query before the filter, the reverse of loadTaskList.
    override fun reloadTaskList(changeType: TaskSyncChangeType?) {
        when (taskListTypeRule) {
            TaskListTypeRule.OUTGOING ->
                if (changeType == TaskSyncChangeType.TASK_UNASSIGNED
                        || changeType == TaskSyncChangeType.TASK_ARCHIVED
                        || changeType == TaskSyncChangeType.TASK_PURGED
                        || changeType == TaskSyncChangeType.FORBIDDEN) {
                    loadAllPendingSubmitTaskToView()
                }
            TaskListTypeRule.HISTORY -> loadAllHistoryTaskToView()
            TaskListTypeRule.SEARCH -> {
                // A blank query, such as "  ", counts as absent here, while loadTaskList uses
                // isNotEmpty and would treat it as present.
                if (!lastSearchQuery.isNullOrBlank()) {
                    loadTasksBySearchQuery()
                    return
                }
                if (!lastSelectedFilter.isNullOrEmpty()) {
                    loadAllActiveTaskByServiceGroupUpdateView()
                }
            }
            TaskListTypeRule.TASK_LIST ->
                if (changeType == TaskSyncChangeType.DOWNLOAD_COMPLETED
                        || changeType == TaskSyncChangeType.TASK_UNASSIGNED) {
                    loadTaskList()
                }
            else -> {
            }
        }
    }

    // Records the id and status, then posts the new count and whether statuses differ on the
    // factory bus. For example, checking ids 5 (OPEN) and 9 (DONE) posts count 2 with the
    // differing flag true.
    override fun onCheckedTask(taskListItemViewModel: TaskListItemViewModel, actionModeCallback: ActionMode.Callback, isChecked: Boolean) {
        val mobileTaskId = taskListItemViewModel.mobileTaskId
        selectedList.add(mobileTaskId)
        // put replaces any status already stored for this id, so the map holds one entry per id
        // even when selectedList holds duplicates.
        selectedStatusList.put(mobileTaskId, taskListItemViewModel.taskStatus)
        val taskStatusIsDifferent = checkIfTaskStatusDifferent()
        EventBusFactory.getInstance().eventBus
                .post(TaskListTriggerActionModeEvent(selectedList.size, actionModeCallback, false, taskStatusIsDifferent, isChecked))
    }

    // remove with an Int element on a MutableList<Int> removes that value, not the item at that
    // index, and only its first occurrence.
    override fun onUncheckedTask(taskListItemViewModel: TaskListItemViewModel, actionModeCallback: ActionMode.Callback, isChecked: Boolean) {
        val mobileTaskId = taskListItemViewModel.mobileTaskId
        selectedList.remove(mobileTaskId)
        selectedStatusList.remove(mobileTaskId)
        val taskStatusIsDifferent = checkIfTaskStatusDifferent()
        // Unregisters this presenter from the factory bus before posting the updated count and
        // status flag.
        EventBusFactory.getInstance().eventBus.run {
            unregister(this@TaskListPresenter)
            post(TaskListTriggerActionModeEvent(selectedList.size, actionModeCallback, false, taskStatusIsDifferent, isChecked))
        }
    }

    override fun setLastSelectedFilter(serviceGroupName: String?) { lastSelectedFilter = serviceGroupName }

    override fun setLastSearchQuery(query: String?) {
        lastSearchQuery = query
    }

    // Returns the status of the smallest checked id, or null when nothing is checked.
    override fun getSelectedStatus(): String? {
        return if (selectedStatusList.size() > 0) selectedStatusList.valueAt(0) else null
    }

    // Keeps the group id both in memory and in session values, then loads that group's active
    // tasks.
    override fun onCheckedServiceGroupFilter(serviceGroup: ServiceGroup) {
        lastSelectedFilter = serviceGroup.id
        sessionValuesDataSource.serviceGroupId = serviceGroup.id
        loadAllActiveTaskByServiceGroupUpdateView()
    }

    // Empties the list and shows the no-results state rather than loading all tasks.
    override fun onUncheckedServiceGroupFilter() {
        view.updateView(ArrayList())
        view.updateEmptyViewVisibility(false)
        showNoResultsFound(true)
    }

    // Passes the flag straight through, so true hides the task list.
    private fun showNoResultsFound(show: Boolean) { navigator.hideTaskList(show) }

    // Compares every stored status with the one at index 0 and returns true at the first mismatch.
    // With no entries, or with one entry, it returns false.
    private fun checkIfTaskStatusDifferent(): Boolean {
        if (selectedStatusList.size() == 0) return false
        val status = if (selectedStatusList.valueAt(0) != null) selectedStatusList.valueAt(0) else null
        for (i in 0 until selectedStatusList.size()) {
            val key = selectedStatusList.keyAt(i)
            if (selectedStatusList.get(key) != status) {
                return true
            }
        }
        return false
    }

    // Splits the selection with TaskService.isTaskEditable against the active screen. Editable
    // tasks go through form validation; the rest go straight to confirmation or execution. The
    // cancel event is posted right away, without waiting for either async path.
    override fun actionItemClicked(action: Action, selectedTaskList: List<TaskListItemViewModel>, isSelectedAll: Boolean) {
        val hasPendingSubmitTask = ArrayList<TaskListItemViewModel>()
        val hasSubmitForm = ArrayList<TaskListItemViewModel>()
        val taskService = TaskService()
        selectedTaskList.forEach {
            if (taskService.isTaskEditable(it.taskStatus, activeTaskScreen)) {
                hasPendingSubmitTask.add(it)
            } else {
                hasSubmitForm.add(it)
            }
        }
        if (!hasPendingSubmitTask.isEmpty()) {
            handleTaskWithMandatoryChecking(hasPendingSubmitTask, action)
        }
        if (!hasSubmitForm.isEmpty()) {
            handleTaskWithNoMandatoryChecking(hasSubmitForm, action)
        }
        eventBus.post(object:ActionModeCancelEvent{})
    }

    // Only forwards the selection on the injected bus; nothing is changed here.
    override fun actionCancelClicked(selectedTaskList: List<TaskListItemViewModel>, isSelectedAll: Boolean) {
        eventBus.post(TaskListCancelRequestEvent(selectedTaskList))
    }


    // Deletes all given tasks in one request. On success it resets the action mode before
    // reloading, so the reloaded rows start with no selection UI.
    override fun deleteTask(tasks: List<TaskListItemViewModel>) {

        val request = TaskDeleteUseCase.Request.newInstanceWithTaskListViewModels(tasks)
        useCaseHandler.execute(taskDeleteUseCase, UseCaseRequest(request), object : UseCaseCallback<UseCaseResponse<TaskDeleteUseCase.Response>> {

            override fun onSuccess(response: UseCaseResponse<TaskDeleteUseCase.Response>?) {
                view.resetActionMode()
                loadTaskList()
            }

            override fun onFailure(error: Exception) {
                Logger.e(TAG, "Failed to delete tasks", error)
            }
        })
    }

    // Loads one task by mobile id. Both outcomes are only logged, so the view is not updated here.
    override fun reloadTask(mobileId: Int) {
        useCaseHandler.execute(loadTaskListUseCase, UseCaseRequest(mobileId), object : UseCaseCallback<UseCaseResponse<TaskListItemViewModel>> {
            override fun onSuccess(response: UseCaseResponse<TaskListItemViewModel>?) {
                Logger.i(TAG, "Created or updated task loaded")
            }

            override fun onFailure(error: Exception) {
                Logger.e(TAG, error.message
                        ?: "Unable to load created or updated task.", error)
            }
        })
    }

    // Passes the call straight to the view.
    override fun updateStaleUI() {
        view.updateStaleUI()
    }

    // Shows the unassigned task numbers, then reuses the TASK_UNASSIGNED reload path, which in the
    // task list mode reloads the list.
    override fun handleUnassignedTask(taskNumbers: String) {
        view.showUnassignedTaskMessage(taskNumbers)
        reloadTaskList(TaskSyncChangeType.TASK_UNASSIGNED)
    }


    // Validates the form fields of all given tasks in one request. On success it hides the
    // progress and lets the alert manager show the result, and the action can carry on from that
    // dialog. On failure it hides the progress and posts a failure event on the factory bus.
    private fun handleTaskWithMandatoryChecking(tasksListItemViewModels: List<TaskListItemViewModel>, action: Action) {
        val request = ValidateFormFieldsUseCase.Request.newInstanceWithTaskListViewModels(tasksListItemViewModels)
        useCaseHandler.execute(validateFormFieldUseCase, UseCaseRequest(request), object : UseCaseCallback<UseCaseResponse<TaskValidationResult>> {

            override fun onSuccess(response: UseCaseResponse<TaskValidationResult>?) {
                response?.run {
                    val validationResult = responseValue
                    view.showActionProgress(false)
                    // Throws if no task screen has loaded yet, because the dialog needs the
                    // screen.
                    val screen = activeTaskScreen ?: throw NullPointerException()
                    taskListActionAlertManager.displayValidationAlertDialog(action, validationResult, screen)
                }
            }

            override fun onFailure(error: Exception) {
                Logger.e(TAG, "Unable to validate the form fields of the selected tasks.", error)
                view.showActionProgress(false)
                EventBusFactory.getInstance().eventBus
                        .post(object : TaskActionRequestFailureEvent {})
            }
        })
    }

    // With no confirmation text, the action runs at once with the alert flag set. Otherwise a
    // single confirmation content item is shown and the action waits for the user. The built
    // content is used only in the second case.
    private fun handleTaskWithNoMandatoryChecking(tasks: List<TaskListItemViewModel>, action: Action) {
        val content = AlertManager.Content()
        content.type = AlertManager.Type.Confirmation
        content.message = action.confirmation
        if (TextUtils.isEmpty(action.confirmation)) {
            view.showActionProgress(false)
            val screen = activeTaskScreen ?: throw NullPointerException()
            onSelectedTaskAction(context, tasks, true, screen, action, InjectionCore.provideServiceTypeDataSource())
        } else {
            val contentList = Arrays.asList(content)
            val screen = activeTaskScreen ?: throw NullPointerException()
            taskListActionAlertManager.showConfirmationAlertDialog(tasks, contentList, action, screen)
        }

    }


    // Checks for pending online action updates; onLogout uses this to decide whether to warn
    // before logging out.
    private fun hasPendingTasksToUpload(): Boolean {
        val taskActionDetails = TaskActionUpdateDetailService()
        return taskActionDetails.hasPendingOnlineTaskActionUpdateDetails()
    }

    // Picks the active screen from all task screens. From a notification, it takes the first
    // screen whose created value is empty, or passes null if none match. Otherwise it takes the
    // only screen if there is one, then the screen matching the saved session id, and else the
    // first screen after sorting with TaskScreenComparator.
    private fun getTaskScreen(isTaskFromNotif: Boolean) {
        useCaseHandler.execute(getAllTaskScreenUseCase, object : UseCaseCallback<UseCaseResponse<List<TaskScreen>>> {
            override fun onSuccess(response: UseCaseResponse<List<TaskScreen>>?) {
                val taskScreens = response?.responseValue
                if (isTaskFromNotif) {
                    var isFind = false
                    if (taskScreens != null) {
                        for (taskScreen in taskScreens) {
                            // A screen with a null created value throws here and stops the search.
                            val created = taskScreen.created ?: throw NullPointerException()
                            if (created.isEmpty()) {
                                onTaskScreenLoaded(taskScreen)
                                isFind = true
                                break
                            }
                        }
                    }
                    if (!isFind) {
                        onTaskScreenLoaded(null)
                    }
                } else {
                    if (taskScreens != null && taskScreens.size == 1) {
                        onTaskScreenLoaded(taskScreens[0])
                    } else if (!TextUtils.isEmpty(sessionValuesDataSource.taskScreenId)) {
                        val taskScreenId = sessionValuesDataSource.taskScreenId
                        val taskScreen = CollectionUtil.findOne(taskScreens, object : Filter<TaskScreen> {
                            override fun shouldAdd(t: TaskScreen): Boolean {
                                return t.id == taskScreenId
                            }
                        })
                        // findOne may find no screen with the saved id; the resulting null makes
                        // onTaskScreenLoaded return without loading anything.
                        onTaskScreenLoaded(taskScreen)
                    } else {
                        Collections.sort(taskScreens, TaskScreenComparator())
                        onTaskScreenLoaded(taskScreens?.get(0))
                    }
                }
            }

            override fun onFailure(error: Exception) {
                Logger.e(TAG, error.message
                        ?: "Unable to get the task screens.", error)
            }
        })
    }

    // A null screen leaves all state untouched. The title is set only in the task list mode. The
    // screen id is saved to the session, which getTaskScreen prefers on a later start when several
    // screens exist.
    private fun onTaskScreenLoaded(activeTaskScreen: TaskScreen?) {
        activeTaskScreen
                ?:return
        if (TaskListTypeRule.TASK_LIST == taskListTypeRule
                && activeTaskScreen.title != null) {
            val title = activeTaskScreen.title ?: throw NullPointerException()
            view.setTitle(title)
        }
        sessionValuesDataSource.taskScreenId = activeTaskScreen.id
        // The screen must be stored before loadFilter below, because the loaders read
        // activeTaskScreen for their filters.
        this.activeTaskScreen = activeTaskScreen
        // The create button shows only when both the screen and the list type rule allow it;
        // nothing here hides it.
        if (activeTaskScreen.isAllowedToCreateTask
                && taskListTypeRule.isShowCreateTaskFabBtn) {
            view.showCreateFabBtn(true)
        }
        loadFilter(true)
        view.showActions()
    }

    // Shows the pending submit tasks and hides the load progress on both success and failure. A
    // null response leaves the list unchanged.
    private fun loadAllPendingSubmitTaskToView() {
        useCaseHandler.execute(getAllPendingSubmitTaskUseCaseUseCase, object : UseCaseCallback<UseCaseResponse<List<TaskListItemViewModel>>> {

            override fun onSuccess(response: UseCaseResponse<List<TaskListItemViewModel>>?) {
                response?.run {
                    responseValue?.run {
                        val taskListItemViewModels:MutableList<TaskListItemViewModel> = this.toMutableList()
                        view.updateView(taskListItemViewModels)
                    }
                }
                view.showLoadProgress(false)
            }

            override fun onFailure(error: Exception) {
                Logger.e(TAG, error.message
                        ?: "Unable to get all pending tasks.", error)
                view.showLoadProgress(false)
            }
        })
    }

    // Uses the active screen's filters. With no screen or no filters, no request is made and the
    // view is left unchanged.
    private fun loadAllActiveTasksToView() {
        val taskScreenFilters: List<String>? = activeTaskScreen?.filters
        taskScreenFilters?.let {
            useCaseHandler.execute(getAllActiveTaskUseCase, UseCaseRequest(it), object : UseCaseCallback<UseCaseResponse<List<TaskListItemViewModel>>> {
                override fun onSuccess(response: UseCaseResponse<List<TaskListItemViewModel>>?) {
                    response?.run{ view.updateView(responseValue.toMutableList() )}
                    view.showLoadProgress(false)
                }

                override fun onFailure(error: Exception) {
                    view.showLoadProgress(false)
                    Logger.e(TAG, error.message
                            ?: "Unable to get all tasks.", error)
                }
            })
        }
    }

    // Needs both a selected filter and an active screen with filters, and throws
    // NullPointerException otherwise. A non-empty result fills the list and hides the no-results
    // view. An empty or null result shows no-results and hides the empty view.
    private fun loadAllActiveTaskByServiceGroupUpdateView() {
        val id = lastSelectedFilter ?: throw NullPointerException()
        val filters = activeTaskScreen?.filters ?:  throw NullPointerException()
        val request = GetAllActiveTaskByServiceGroupUseCase.Request(id,filters)
        useCaseHandler.execute(getAllActiveTaskByServiceGroupUseCase, UseCaseRequest(request), object : UseCaseCallback<UseCaseResponse<List<TaskListItemViewModel>>> {
            override fun onSuccess(response: UseCaseResponse<List<TaskListItemViewModel>>?) {
                val serviceGroups = response?.responseValue
                if (serviceGroups != null && !serviceGroups.isEmpty()) {
                    view.updateView(serviceGroups.toMutableList())
                    view.showLoadProgress(false)
                    showNoResultsFound(false)
                } else {
                    showNoResultsFound(true)
                    view.updateEmptyViewVisibility(false)
                }
            }

            override fun onFailure(error: Exception) {
                view.showLoadProgress(false)
                Logger.e(TAG, error.message
                        ?: "Unable to get all active tasks by service group.", error)
            }
        })
    }

    // Loads the history tasks with no filters and hides the progress on both outcomes.
    private fun loadAllHistoryTaskToView() {
        useCaseHandler.execute(getAllHistoryTaskUseCase, object : UseCaseCallback<UseCaseResponse<List<TaskListItemViewModel>>> {

            override fun onSuccess(response: UseCaseResponse<List<TaskListItemViewModel>>?) {
                response?.run{ view.updateView(responseValue.toMutableList() )}
                view.showLoadProgress(false)
            }

            override fun onFailure(error: Exception) {
                view.showLoadProgress(false)
                Logger.e(TAG, error.message
                        ?: "Unable to get all history task.", error)
            }
        })
    }

    // Returns quietly with no query or no screen filters, so the throws below cannot fire. After a
    // successful search it posts TaskSearchCompletedEvent on the factory bus; the flag is true
    // only when at least one task matched.
    private fun loadTasksBySearchQuery() {
        if (lastSearchQuery == null) {
            return
        }

        activeTaskScreen?.filters ?: return

        val query = lastSearchQuery ?: throw NullPointerException()
        val  filters:List<String> = activeTaskScreen?.filters ?: throw NullPointerException()

        val request = GetAllActiveTaskBySearchQueryUseCase.Request(query, filters)
        val guavaEventBus = EventBusFactory.getInstance().eventBus
        useCaseHandler.execute(getAllActiveTasksBySearchQuery, UseCaseRequest(request), object : UseCaseCallback<UseCaseResponse<List<TaskListItemViewModel>>> {
            override fun onSuccess(response: UseCaseResponse<List<TaskListItemViewModel>>?) {
                response?.run{ view.updateView(responseValue.toMutableList() )}
                view.showLoadProgress(false)
                val showNotificationIndicator = response != null && !response.responseValue.isEmpty()
                guavaEventBus.post(TaskSearchCompletedEvent(showNotificationIndicator))
            }

            override fun onFailure(error: Exception) {
                view.showLoadProgress(false)
                Logger.e(TAG, error.message
                        ?: "Unable to load tasks matching the search query.", error)
            }
        })
    }


    // Finishes an executed task action. Online-only actions that return tasks show an undo message
    // with the action label. Actions that are not online-only start an immediate upload. Either
    // way it clears the stored statuses, cancels the action mode, updates the agent location,
    // posts a success event and reloads the list.
    inner class ExecuteTaskActionCallback(private val action: Action,
                                          private val isDisplayAlertContent: Boolean) : UseCaseCallback<UseCaseResponse<ExecuteTaskActionUseCase.Response>> {

        override fun onSuccess(response: UseCaseResponse<ExecuteTaskActionUseCase.Response>?) {
            val updatedTasks = response?.responseValue?.tasks
            if (updatedTasks != null && action.isOnlineOnly) {
                val label = action.label?:throw NullPointerException()
                view.showUndoMessage(label, updatedTasks)
            } else if (!action.isOnlineOnly) {
                startTaskUpload(true)
            }
            selectedStatusList.clear()
            view.cancelAction()

            response?.run{
                // Throws if the response has no task list, before the success event is posted and
                // the list is reloaded.
                updateAgentLocationOnChangeTaskStatus(action.label, responseValue.tasks?:throw NullPointerException())
            }

            val content = AlertManager.Content()
            content.type = AlertManager.Type.Success
            EventBusFactory.getInstance().eventBus
                    .post(TaskActionRequestSuccessEvent(content, action, isDisplayAlertContent))
            loadTaskList()
        }

        /**
         * Sends a location update only when the settings allow it for the event and the action
         * label contains that event's action value. Start is checked first and returns, so one
         * action triggers at most one update. For example, a label that contains both values sends
         * only the Start update.
         */
        private fun updateAgentLocationOnChangeTaskStatus(action: String?, tasks: List<Task>) {
            val geolocationByActivity: List<String> = settingsDataSource.geolocationByActivity
            if (geolocationByActivity.contains(EventStatus.Start.settingsValue) &&  action!!.contains(EventStatus.Start.actionValue)) {
                updateAgentLocation(EventStatus.Start, tasks)
                return
            }
            if (geolocationByActivity.contains(EventStatus.Submit.settingsValue) &&  action!!.contains(EventStatus.Submit.actionValue)) {
                updateAgentLocation(EventStatus.Submit, tasks)
            }
        }

        /**
         * Wraps the tasks in a location model for the given event and runs the monitoring use case
         * without a callback, so its result is ignored.
         */
        private fun updateAgentLocation(eventStatus: EventStatus, tasks: List<Task>) {
            val model = UserLocationModel(eventStatus)
            model.tasks = tasks.toMutableList()
            useCaseHandler.execute(monitoringUpdateUseCase, UseCaseRequest(model))
        }

        /**
         * Posts a failure event on the factory bus. Unlike success, it does not clear the
         * selection or reload the list.
         */
        override fun onFailure(error: Exception) {
            EventBusFactory.getInstance().eventBus
                    .post(object : TaskActionRequestFailureEvent {})
        }
    }
}

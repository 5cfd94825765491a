/*
 * Shows the user's tasks as a sectioned RecyclerView and acts as the View half of
 * TaskListContract, with the presenter deciding what to load and pushing results back through the
 * overridden methods. onCreate builds the data sources, services and use cases. onCreateView wires
 * the list, swipe-to-refresh and create button, then calls presenter.start(). Each list pushed to
 * updateView is split into a high-priority group and date groups, and each group becomes one
 * adapter section. Methods marked with Guava's @Subscribe take selection, action and cancel events
 * from an event bus and route them to the presenter, the contextual action mode or dialogs.
 */
package com.cynovio.holmes.presentation.tasklist

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.support.design.widget.Snackbar
import android.support.v4.content.ContextCompat
import android.support.v4.widget.SwipeRefreshLayout
import android.support.v7.app.AppCompatActivity
import android.support.v7.view.ActionMode
import android.support.v7.widget.DefaultItemAnimator
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.Spinner

import com.cynovio.holmes.R
import com.cynovio.holmes.commons.logs.Logger
import com.cynovio.holmes.commons.usecase.UseCase
import com.cynovio.holmes.commons.usecase.UseCaseHandler
import com.cynovio.holmes.commons.usecase.UseCaseRequest
import com.cynovio.holmes.commons.usecase.UseCaseResponse
import com.cynovio.holmes.commons.util.HttpUtil
import com.cynovio.holmes.commons.util.collection.GroupByDateUtility
import com.cynovio.holmes.commons.util.collection.Transformer
import com.cynovio.holmes.data.source.SessionValuesDataSource
import com.cynovio.holmes.data.source.SettingsDataSource
import com.cynovio.holmes.data.source.TaskDataSource
import com.cynovio.holmes.data.source.local.SessionLocalDataSource
import com.cynovio.holmes.data.source.local.SettingsLocalDataSource
import com.cynovio.holmes.domain.usecase.form.ValidateFormFieldsUseCase
import com.cynovio.holmes.domain.usecase.task.LoadTaskUseCase
import com.cynovio.holmes.domain.usecase.task.TaskDeleteUseCase
import com.cynovio.holmes.model.TaskListSortField
import com.cynovio.holmes.model.TaskListSortType
import com.cynovio.holmes.model.TaskPriority
import com.cynovio.holmes.model.TaskValidationResult
import com.cynovio.holmes.model.repo.Task
import com.cynovio.holmes.model.repo.TaskScreen
import com.cynovio.holmes.presentation.BaseFragment
import com.cynovio.holmes.presentation.NewTaskCreatedEvent
import com.cynovio.holmes.presentation.TaskChangedEvent
import com.cynovio.holmes.presentation.TaskSavedEvent
import com.cynovio.holmes.presentation.nav.DividerItemDecoration
import com.cynovio.holmes.presentation.tasklist.domain.TaskListItemViewModel
import com.cynovio.holmes.presentation.tasklist.domain.TaskListTypeRule
import com.cynovio.holmes.presentation.tasklist.event.ActionModeCancelEvent
import com.cynovio.holmes.presentation.tasklist.event.TaskActionMandatoryCheckRequestSuccessEvent
import com.cynovio.holmes.presentation.tasklist.event.TaskActionRequestEvent
import com.cynovio.holmes.presentation.tasklist.event.TaskActionRequestSuccessEvent
import com.cynovio.holmes.presentation.tasklist.event.TaskActionWithoutMandatoryCheckRequestEvent
import com.cynovio.holmes.presentation.tasklist.event.TaskListCancelRequestEvent
import com.cynovio.holmes.presentation.tasklist.event.TaskListTriggerActionModeEvent
import com.cynovio.holmes.service.ServiceTypeService
import com.cynovio.holmes.service.TaskDeleteService
import com.cynovio.holmes.service.TaskScreenService
import com.cynovio.holmes.service.TaskSearchService
import com.cynovio.holmes.service.TaskService
import com.cynovio.holmes.util.AlertManager
import com.cynovio.holmes.util.InjectionCore
import com.cynovio.holmes.util.ToastManager
import com.github.clans.fab.FloatingActionButton
import com.google.common.eventbus.Subscribe

import io.github.luizgrp.sectionedrecyclerviewadapter.SectionedRecyclerViewAdapter

import java.text.MessageFormat
import java.util.Arrays
import java.util.Calendar
import java.util.Collections
import java.util.Date

import org.apache.commons.lang3.time.DateUtils

class TaskListFragment : BaseFragment(), TaskListContract.View {

    /**
     * Assigned from outside; every use is a safe call or !!, so the view tolerates having no
     * presenter except where sections are built.
     */
    override var presenter: TaskListContract.Presenter? = null
    private var rootView: View? = null
    private var progressView: View? = null
    /**
     * Set only through setTaskListTypeRule; onCreateView reads it to disable swipe in search mode,
     * and createTaskSections dereferences it with !!.
     */
    private var taskListTypeRule: TaskListTypeRule? = null
    /**
     * Filled only by showActions; the action and validation handlers below use it with !!, so
     * showActions must run before any action event arrives.
     */
    private var taskScreen: TaskScreen? = null
    private var fabBtn: FloatingActionButton? = null
    private lateinit var recyclerView: RecyclerView
    private lateinit var sectionAdapter: SectionedRecyclerViewAdapter

    private lateinit var useCaseHandler: UseCaseHandler
    private lateinit var validateFormFieldUseCase: UseCase<UseCaseRequest<ValidateFormFieldsUseCase.Request>, UseCaseResponse<TaskValidationResult>>
    private var taskListEmptyImgView: ImageView? = null
    private var taskListEmptyView: View? = null
    private lateinit var swipeContainer: SwipeRefreshLayout
    /**
     * Non-null while a contextual action bar is open; resetActionMode finishes it and clears it so
     * the next selection event opens a fresh one.
     */
    private var actionMode: ActionMode? = null
    private var taskListActionAlertManager: TaskListActionAlertManager? = null


    private var taskListFilterSpinner: Spinner? = null
    private var sessionLocalDataSource: SessionValuesDataSource? = null
    private var settingsDataSource: SettingsDataSource? = null


    private var taskScreenService: TaskScreenService? = null
    private lateinit var taskDeleteService: TaskDeleteService
    private lateinit var taskService: TaskService
    internal lateinit var serviceTypeService: ServiceTypeService
    internal lateinit var taskSearchService: TaskSearchService
    private lateinit var taskDataSource: TaskDataSource
    private lateinit var taskDeleteUseCase: UseCase<UseCaseRequest<TaskDeleteUseCase.Request>, UseCaseResponse<TaskDeleteUseCase.Response>>

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        settingsDataSource = SettingsLocalDataSource.getInstance()
        sessionLocalDataSource = SessionLocalDataSource.getInstance(context)
        taskListActionAlertManager = TaskListActionAlertManager(requireContext())

        useCaseHandler = InjectionCore.provideUseCaseHandler()
        validateFormFieldUseCase = InjectionCore.provideValidateFormFieldsUseCase(requireContext())

        taskScreenService = TaskScreenService()
        taskDeleteService = TaskDeleteService()
        taskService = TaskService()

        taskListActionAlertManager = TaskListActionAlertManager(requireContext())

        taskDeleteUseCase = InjectionCore.provideTaskDeleteUseCase(requireContext())


        taskScreenService = TaskScreenService()
        taskSearchService = TaskSearchService()
        // The !! makes onCreate throw if the provider returns null.
        taskDataSource = InjectionCore.provideTaskDataSource(requireContext())!!

        serviceTypeService = ServiceTypeService()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // The view is inflated only once and kept in rootView, so a later onCreateView returns the
        // same hierarchy. The adapter and listeners below are still set up again on every call;
        // the decoration is added only to a newly inflated view.
        val isNewView = rootView == null
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_list_task, container, false)
        }
        if (progressView == null) {
            progressView = rootView!!.findViewById(R.id.progress_view)
        }
        super.setHasOptionsMenu(true)

        // A new adapter on every onCreateView drops any sections built earlier, so the presenter
        // has to push the list again through updateView.
        sectionAdapter = SectionedRecyclerViewAdapter()


        recyclerView = rootView!!.findViewById(R.id.grp_tasklist)
        recyclerView.isNestedScrollingEnabled = false
        recyclerView.setHasFixedSize(true)
        recyclerView.layoutManager = LinearLayoutManager(context)
        recyclerView.itemAnimator = DefaultItemAnimator()
        if (isNewView) {
            recyclerView.addItemDecoration(DividerItemDecoration(context!!, LinearLayoutManager.VERTICAL))
        }
        recyclerView.adapter = sectionAdapter

        swipeContainer = rootView!!.findViewById(R.id.swipe_to_refresh)
        if (activity != null) {
            swipeContainer.setColorSchemeColors(ContextCompat.getColor(activity!!, R.color.accent))
        }

        // Search lists cannot be pulled to refresh; this works only if setTaskListTypeRule ran
        // before the view was created.
        if (taskListTypeRule?.value == TaskListTypeRule.SEARCH.value) {
            swipeContainer.isEnabled = false
        }

        swipeContainer.setOnRefreshListener(object : SwipeRefreshLayout.OnRefreshListener {
            override fun onRefresh() {
                val handler = Handler()
                // The reload starts 1000 ms after the pull on the current thread's looper.
                // Offline, it shows the no-connection snackbar and stops the spinner itself,
                // because no load is started that would stop it.
                handler.postDelayed({
                    if (HttpUtil.isNetworkAvailable) {
                        presenter?.loadFilter(false)
                    } else {
                        showNoNetworkConnectionMessage(true)
                        showLoadProgress(false)
                    }
                }, 1000)
            }
        })

        taskListEmptyView = rootView!!.findViewById(R.id.grp_tasklist_emptylist)
        taskListEmptyImgView = rootView!!.findViewById(R.id.img_tasklist_emptylist)
        taskListFilterSpinner = rootView!!.findViewById(R.id.spinner_tasklist_filter)

        fabBtn = rootView!!.findViewById(R.id.btn_tasklist_create)

        fabBtn!!.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                presenter?.onCreateFabBtnClick()
            }
        })

        // Started last so that every view the presenter may call back into has already been looked
        // up.
        presenter?.start()

        return rootView
    }

    override fun cancelAction() {
        // Like most view methods here, this returns early once the fragment is detached, so late
        // presenter callbacks touch no views.
        if (!isAdded) {
            return
        }
        showActionProgress(false)
        resetActionMode()
    }

    /**
     * Rebuilds the list from scratch. groupTasks removes high-priority items from the list passed
     * in and sorts what remains in place, so the caller's list is changed.
     */
    override fun updateView(tasksFromDb: MutableList<TaskListItemViewModel>) {
        if (!isAdded) {
            return
        }
        sectionAdapter.removeAllSections()
        // Reassigning the same adapter after removeAllSections makes the RecyclerView drop its old
        // rows.
        recyclerView.adapter = sectionAdapter
        if (tasksFromDb.isEmpty()) {
            taskListEmptyView!!.visibility = View.VISIBLE
        } else {
            taskListEmptyView!!.visibility = View.GONE
        }
        groupTasks(tasksFromDb)
    }

    override fun updateEmptyViewVisibility(show: Boolean) {
        if (!isAdded) {
            return
        }
        taskListEmptyView!!.visibility = if (show) View.VISIBLE else View.GONE
    }

    /**
     * Only hides the empty view; the item is not inserted, so the rows change only on a later full
     * updateView.
     */
    override fun updateView(updateOrCreatedTask: TaskListItemViewModel) {
        if (!isAdded) {
            return
        }
        taskListEmptyView!!.visibility = View.GONE
    }

    override fun showLoadProgress(isRefreshing: Boolean) {
        if (!isAdded) {
            return
        }
        swipeContainer.isRefreshing = isRefreshing
    }

    override fun showNoNetworkConnectionMessage(show: Boolean) {
        if (!isAdded) {
            return
        }
        if (activity != null) {
            Snackbar.make(activity!!.findViewById(android.R.id.content), R.string.toast_data_conn_unavailable,
                            Snackbar.LENGTH_SHORT).show()
        }
    }

    override fun showSessionTimedOutMessage(show: Boolean) {
        if (!isAdded) {
            return
        }
        if (activity != null) {
            Snackbar.make(activity!!.findViewById(android.R.id.content), R.string.toast_session_timed_out_message,
                            Snackbar.LENGTH_SHORT).show()
        }
    }

    override fun showLogoutDialog(show: Boolean, confirmAction: Runnable) {
        if (!isAdded) {
            return
        }
        context?.let {
            val title = context!!.getString(R.string.error_title_warning)
            val message = context!!.getString(R.string.message_cancel_all_req_logout)
            // confirmAction runs only from the dialog's confirm callback, not when the dialog is
            // dismissed.
            AlertManager.showConfirmationDialog(it, title, message) {
                confirmAction.run()
            }
        }
    }

    /**
     * Offers an undo for an action just applied to selectedTasks; the snackbar stays up for the
     * undo timeout from settings.
     */
    override fun showUndoMessage(action: String, selectedTasks: List<Task>) {
        if (!isAdded) {
            return
        }
        if (activity != null) {
            val snackbar: Snackbar
            snackbar = Snackbar.make(activity!!.findViewById(android.R.id.content), action,
                            settingsDataSource!!.actionUndoTimeout)
                    .setAction(R.string.txt_tasklist_undo, object : View.OnClickListener {
                        override fun onClick(view: View) {
                            presenter?.handleUndoAction(selectedTasks)
                        }
                    })
            snackbar.show()
            snackbar.addCallback(object : Snackbar.Callback() {
                override fun onDismissed(transientBottomBar: Snackbar?, event: Int) {
                    super.onDismissed(transientBottomBar, event)
                    // Timeout, manual dismissal or replacement by another snackbar clears the
                    // current task and starts the upload. Tapping Undo dismisses with the action
                    // event, and a swipe with its own event, so neither starts an upload.
                    if (event == Snackbar.Callback.DISMISS_EVENT_TIMEOUT || event == Snackbar.Callback.DISMISS_EVENT_MANUAL
                            || event == Snackbar.Callback.DISMISS_EVENT_CONSECUTIVE) {
                        LoadTaskUseCase.clearCurrentTask()
                        presenter?.startTaskUpload(true)
                    }
                }
            })
        }
    }

    override fun setTaskListTypeRule(taskListTypeRule: TaskListTypeRule) {
        this.taskListTypeRule = taskListTypeRule
    }

    override fun showCreateFabBtn(show: Boolean) {
        if (!isAdded) {
            return
        }
        fabBtn!!.visibility = if (show) View.VISIBLE else View.GONE
    }

    override fun showServiceGroupFilterDropDown(show: Boolean) {
        if (!isAdded) {
            return
        }
        taskListFilterSpinner!!.visibility = if (show) View.VISIBLE else View.GONE
    }

    override fun showActions() {
        if (!isAdded) {
            return
        }
        // Looks the screen up by the id stored in the session; the !! throws when the session
        // holds no id.
        taskScreen = taskScreenService!!.findById(sessionLocalDataSource!!.taskScreenId!!)
    }

    override fun setTitle(taskScreenTitle: String) {
        if (!isAdded) {
            return
        }
        if (activity != null) {
            activity!!.title = taskScreenTitle
        }
    }

    override fun resetActionMode() {
        if (!isAdded) {
            return
        }
        if (actionMode != null) {
            actionMode!!.finish()
            actionMode = null
        }
    }

    override fun updateStaleUI() {
        if (!isAdded) {
            return
        }
        sectionAdapter.notifyDataSetChanged()
    }

    /**
     * Sends the user to the launcher through a HOME intent; the activity is left running.
     */
    override fun hideApplication() {
        if (!isAdded) {
            return
        }
        val intent = Intent(Intent.ACTION_MAIN)
        intent.addCategory(Intent.CATEGORY_HOME)
        startActivity(intent)
    }

    /**
     * Cross-fades the progress overlay and the list. Both are made visible first so the fade can
     * be seen, then animated to alpha 1 or 0 over the platform's short animation time. At the end
     * the faded view is set GONE: with show true the overlay ends at alpha 1 and the list ends
     * GONE.
     */
    override fun showActionProgress(show: Boolean) {
        val shortAnimTime = resources.getInteger(android.R.integer.config_shortAnimTime)
        if (progressView != null) {
            progressView!!.visibility = View.VISIBLE
        }
        if (progressView != null) {
            progressView!!.animate()
                    ?.setDuration(shortAnimTime.toLong())
                    ?.alpha((if (show) 1 else 0).toFloat())
                    ?.setListener(object : AnimatorListenerAdapter() {
                        override fun onAnimationEnd(animation: Animator) {
                            progressView!!.visibility = if (show) View.VISIBLE else View.GONE
                        }
                    })
        }

        recyclerView.visibility = View.VISIBLE
        recyclerView.animate().setDuration(shortAnimTime.toLong()).alpha((if (!show) 1 else 0).toFloat())
                .setListener(object : AnimatorListenerAdapter() {
                    override fun onAnimationEnd(animation: Animator) {
                        recyclerView.visibility = if (show) View.GONE else View.VISIBLE
                    }
                })
    }

    override fun showUnassignedTaskMessage(taskNumbers: String) {
        val message: String
        // Counts comma-separated numbers: "A,B" gives 2 and the plural text, while a single number
        // or an empty string gives the single text.
        val messageTaskNo = TextUtils.split(taskNumbers, ",").size
        if (messageTaskNo > 1) {
            message = getString(R.string.notification_message_multiple_task_removed)
        } else {
            message = getString(R.string.notification_message_single_task_removed)
        }
        Logger.d(TAG, "Updating tasks.. Task Removed Task Number(s): $taskNumbers have been removed from the list")
        // taskNumbers is passed as argument {0} to MessageFormat for the chosen text.
        AlertManager.showMessageDialog(context, getString(R.string.notification_title_task_removed), MessageFormat.format(message, taskNumbers))
    }

    /**
     * Unlike showUndoMessage, this adds no dismissal callback, so nothing runs when the snackbar
     * times out.
     */
    private fun showUndoCreateMessage(task: Task) {
        if (!isAdded) {
            return
        }
        if (activity != null) {
            val snackbar = Snackbar.make(
                    activity!!.findViewById(android.R.id.content),
                    "Save",
                    settingsDataSource!!.actionUndoTimeout)
                    .setAction(R.string.txt_tasklist_undo, object : View.OnClickListener {
                        override fun onClick(view: View) {
                            presenter?.handleUndoTaskSave(task)
                        }
                    })
            snackbar.show()
        }
    }

    /**
     * Priority values that TaskPriority cannot map count as normal tasks. High-priority tasks stay
     * in their incoming order and are not sorted.
     */
    private fun groupTasks(tasks: MutableList<TaskListItemViewModel>?) {
        val highPriorityTasks = ArrayList<TaskListItemViewModel>()
        for (index in 0 until tasks!!.size) {
            val currentViewModel = tasks[index]
            val taskPriority = TaskPriority.findByValue(currentViewModel.priority)
            if (taskPriority != null) {
                if (taskPriority == TaskPriority.HighPriority) {
                    highPriorityTasks.add(currentViewModel)
                }
            }
        }
        tasks.removeAll(highPriorityTasks)
        // Only the remaining tasks are sorted, by date, in the direction chosen in settings.
        Collections.sort(tasks,
                if (settingsDataSource!!.taskListSortType == TaskListSortType.ASCENDING)
                    TaskListItemViewModel.SortDateAscendingComparator()
                else
                    TaskListItemViewModel.SortDateDescendingComparator())

        // A LinkedHashMap keeps insertion order, so the high-priority section always comes before
        // the date sections.
        val groupedTasks = LinkedHashMap<String, List<TaskListItemViewModel>>()

        if (!highPriorityTasks.isEmpty() && isAdded) {
            groupedTasks[requireContext().getString(R.string.task_group_high_priority)] = highPriorityTasks
        }

        // Every group name comes from resources, so when the fragment is detached no groups are
        // built and the list ends up with no sections.
        if (isAdded) {
            var groupByDateUtil = GroupByDateUtility<TaskListItemViewModel>()
            groupByDateUtil = groupByDateUtil
                    .setEarlierThisMonthGroupName(requireContext().getString(R.string.task_group_earlier_this_month))
                    .setTodayGroupName(requireContext().getString(R.string.task_group_today))
                    .setNextWeekGroupName(requireContext().getString(R.string.task_group_next_week))
                    .setEarlierThisWeekGroupName(requireContext().getString(R.string.task_group_earlier_this_week))
                    .setLastWeekGroupName(requireContext().getString(R.string.task_group_last_week))
                    .setLaterThisMonthGroupName(requireContext().getString(R.string.task_group_later_this_month))
                    .setLaterThisWeekGroupName(requireContext().getString(R.string.task_group_later_this_week))

            // The name for tasks with no date follows the sort field; for any other field no such
            // name is set here.
            when (settingsDataSource!!.taskListSortField) {
                TaskListSortField.ASSIGNED_DATE -> groupByDateUtil.setNotSetGroupName(
                        requireContext().getString(R.string.task_group_no_assigned_date))
                TaskListSortField.DUE_DATE -> groupByDateUtil.setNotSetGroupName(
                        requireContext().getString(R.string.task_group_no_due_date))
                TaskListSortField.MODIFIED_DATE -> groupByDateUtil.setNotSetGroupName(
                        requireContext().getString(R.string.task_group_no_modified_date))
                else -> {
                }
            }
            groupedTasks.putAll(groupByDateUtil.groupByDate(
                    tasks,
                    object : Transformer<Date, TaskListItemViewModel> {
                        override fun transform(objectToTransform: TaskListItemViewModel): Date? {
                            return if (objectToTransform.sortDate != null)
                                // Truncating to the day puts tasks from the same day in one group:
                                // 14:30 on a day becomes 00:00 of that day. A task with no
                                // sortDate yields null.
                                DateUtils.truncate(objectToTransform.sortDate, Calendar.DAY_OF_MONTH)
                            else
                                null
                        }
                    }))
        }

        createTaskSections(groupedTasks)
    }

    private fun createTaskSections(tasksGroup: Map<String, List<TaskListItemViewModel>>) {
        // The flattened list keeps section order, and every section adapter receives it alongside
        // its own group.
        val allTasks: MutableList<TaskListItemViewModel> = ArrayList()
        for ((_, value) in tasksGroup) {
            allTasks.addAll(value)
        }

        for ((key, value) in tasksGroup) {
            // Underscores in a group key become spaces, so "a_b" is shown as "a b".
            val sectionName = key.replace("_", " ")
            sectionAdapter.addSection(sectionName, TaskListDefaultAdapter(
                    sectionName,
                    value,
                    taskListTypeRule!!, context!!,
                    taskScreen,
                    presenter!!,
                    allTasks))
        }
    }

    @Subscribe
    internal fun handleNewTaskCreatedEvent(event: NewTaskCreatedEvent) {
        showUndoCreateMessage(event.task)
    }

    @Subscribe
    fun handleDeleteTaskEvent(taskChangedEvent: TaskChangedEvent) {
        presenter?.loadTaskList()
    }

    @Subscribe
    fun handleTaskActionMandatoryCheckRequestSuccess(event: TaskActionMandatoryCheckRequestSuccessEvent) {
        presenter?.loadTaskList()
        showActionProgress(false)
        // Needs a non-null result on the event and a loaded taskScreen; the list is reloaded
        // before the validation dialog appears.
        taskListActionAlertManager!!.displayValidationAlertDialog(event.action, event.result!!, taskScreen!!)
    }

    @Subscribe
    fun handleTaskSavedEvent(event: TaskSavedEvent) {
        // Only rebinds the rows already shown; no sections are rebuilt.
        updateStaleUI()
    }

    /**
     * The first event with no open mode only starts it, and only if the event carries a callback;
     * its count is not applied to the title then. Later events set the title to the count. An
     * empty menu is invalidated when at least one task is selected, isTaskStatusDifferent is false
     * and isChecked is false. When isTaskStatusDifferent is true the menu is cleared. For example,
     * 3 tasks of differing status give title "3" with no menu. A count of 0 always ends the mode.
     */
    @Subscribe
    fun handleTaskListActionModeEvent(event: TaskListTriggerActionModeEvent) {
        val selectedListCount = event.selectedListCount

        if (actionMode == null) {
            // The host must be an AppCompatActivity, or this cast throws.
            val appCompatActivity = activity as AppCompatActivity
            val actionModeCallback = event.actionModeCallback
            actionMode = if (actionModeCallback != null) {
                appCompatActivity.startSupportActionMode(actionModeCallback)
            } else null
        } else if (selectedListCount >= 1 && !event.isTaskStatusDifferent && !event.isChecked) {
            if (actionMode!!.menu.size() == 0) {
                actionMode!!.setTitle(selectedListCount.toString())
                actionMode!!.invalidate()
            } else {
                actionMode!!.setTitle(selectedListCount.toString())
            }
        } else if (!event.isTaskStatusDifferent && event.isChecked) {
            actionMode!!.setTitle(selectedListCount.toString())
        } else if (event.isTaskStatusDifferent) {
            actionMode!!.setTitle(selectedListCount.toString())
            actionMode!!.menu.clear()
        } else {
            actionMode!!.setTitle(selectedListCount.toString())
        }

        if (selectedListCount == 0) {
            resetActionMode()
        }
    }

    @Subscribe
    fun handleTaskActionRequestEvent(event: TaskActionRequestEvent) {
        // The overlay stays up until a success, validation or cancel handler hides it.
        showActionProgress(true)
        presenter?.onSelectedTaskAction(context!!,
                event.tasks,
                event.doDisplaySuccessAlert(),
                taskScreen!!,
                event.action,
                InjectionCore.provideServiceTypeDataSource())
    }

    @Subscribe
    fun handleTaskActionWithoutMandatoryCheckRequestEvent(event: TaskActionWithoutMandatoryCheckRequestEvent) {
        // Built before the check, but passed on only when the action has confirmation text.
        val content = AlertManager.Content()
        content.type = AlertManager.Type.Confirmation
        content.message = event.action.confirmation
        if (TextUtils.isEmpty(event.action.confirmation)) {
            // An action with empty or null confirmation text runs at once. The event is handled by
            // a direct call rather than posted to the bus.
            handleTaskActionRequestEvent(TaskActionRequestEvent(event.tasks, event.action, event.doDisplaySuccessAlert()))
        } else {
            taskListActionAlertManager!!.showConfirmationAlertDialog(event.tasks, Arrays.asList(content), event.action, taskScreen!!)
        }
    }

    @Subscribe
    fun handleTaskListCancelRequestEvent(event: TaskListCancelRequestEvent) {
        showActionProgress(false)
        val tasks = event.tasks
        var message = ""
        // Several tasks give a header line, each task number on its own line, then the plural
        // label; tasks T1 and T2 give "header\nT1\nT2\nlabel". A single task or none gives the
        // single text.
        if (tasks.size > 1) {
            message += (context!!.getString(R.string.cancel_list_application) + "\n")
            var taskNumbers = ""
            for (model in tasks) {
                if (taskNumbers.isEmpty()) {
                    taskNumbers = model.taskNumber + "\n"
                } else {
                    taskNumbers += (model.taskNumber + "\n")
                }
            }
            message += (taskNumbers + context!!.getString(R.string.entity_label_plural))
        } else {
            message += context!!.getString(R.string.cancel_application)
        }

        val dialogClickListener = object : DialogInterface.OnClickListener {
            override fun onClick(di: DialogInterface, i: Int) {
                when (i) {
                    // Only the positive button deletes; the negative button just closes the
                    // dialog.
                    DialogInterface.BUTTON_POSITIVE -> presenter?.deleteTask(tasks)
                    DialogInterface.BUTTON_NEGATIVE -> di.dismiss()
                }
            }
        }
        AlertManager.newDialog(context!!,
                context!!.getString(R.string.error_title_warning),
                message,
                "Yes", dialogClickListener,
                "No", dialogClickListener)
                .show()
    }

    @Subscribe
    fun handleCancelActionMode(event: ActionModeCancelEvent) {
        showActionProgress(false)
        resetActionMode()
    }

    @Subscribe
    fun handleTaskActionRequestSuccess(event: TaskActionRequestSuccessEvent) {
        // An online-only action taken while the session is not logged in online shows a warning
        // toast, but the success handling below still runs.
        if (event.action.isOnlineOnly) {
            if (!sessionLocalDataSource!!.isLoggedInOnline) {
                ToastManager.showToast(context!!, R.string.toast_warning_sync_offline)
            }
        }

        // When the event displays content, only the success sound plays and the list is not
        // reloaded; otherwise the list is reloaded with no sound.
        if (event.displayContent) {
            AlertManager.playSuccessNotificationSound(context!!)
        } else {
            presenter?.loadTaskList()
        }
        showActionProgress(false)
    }

    companion object {
        /**
         * Tag passed to Logger by showUnassignedTaskMessage.
         */
        private val TAG = TaskListFragment::class.java.simpleName
        /**
         * Builds the fragment with no arguments; the presenter and type rule are set on it
         * afterwards through the View methods.
         */
        fun createFragment(): TaskListFragment {
            return TaskListFragment()
        }
    }
}

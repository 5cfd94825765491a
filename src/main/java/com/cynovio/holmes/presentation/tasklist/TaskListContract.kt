/*
 * Declares the contract for the task list screen in an MVP split. The View renders rows, progress,
 * messages, filters and action mode. The Presenter receives user and sync events such as loading,
 * checking tasks, applying or cancelling actions, filtering, undo and logout. ServiceManager
 * starts background upload and download, and Navigator finishes or switches screens. Only
 * signatures are declared here, so call order and shared state belong to the implementations, but
 * the default argument values below apply to every caller that goes through these interfaces.
 */
package com.cynovio.holmes.presentation.tasklist

import android.content.Context
import android.support.v7.view.ActionMode

import com.cynovio.holmes.commons.ui.mvp.BasePresenter
import com.cynovio.holmes.commons.ui.mvp.BaseView
import com.cynovio.holmes.data.source.ServiceTypeDataSource
import com.cynovio.holmes.model.Action
import com.cynovio.holmes.model.repo.ServiceGroup
import com.cynovio.holmes.model.repo.Task
import com.cynovio.holmes.model.repo.TaskScreen
import com.cynovio.holmes.presentation.LogoutEvent
import com.cynovio.holmes.presentation.tasklist.domain.TaskListItemViewModel
import com.cynovio.holmes.presentation.tasklist.domain.TaskListTypeRule
import com.cynovio.holmes.service.intent.TaskSyncChangeType

interface TaskListContract {

    interface Presenter : BasePresenter {
        fun loadTaskList()

        /**
         * changeType defaults to null, so reloadTaskList() may be called with no argument and
         * implementations must handle the null case.
         */
        fun reloadTaskList(changeType: TaskSyncChangeType? = null)

        fun reloadTask(mobileId: Int)

        fun updateStaleUI()

        /**
         * The ActionMode.Callback and the new checked state are passed in together, so the
         * presenter gets the callback along with each selection change instead of holding one
         * itself.
         */
        fun onCheckedTask(taskListItemViewModel: TaskListItemViewModel,
                          actionModeCallback: ActionMode.Callback, isChecked: Boolean)

        fun onUncheckedTask(taskListItemViewModel: TaskListItemViewModel,
                            actionModeCallback: ActionMode.Callback, isChecked: Boolean)

        fun onSelectedTaskAction(context: Context, taskListItemViewModels: List<TaskListItemViewModel>,
                                 displayAlertContent: Boolean,
                                 taskScreen: TaskScreen, action: Action,
                                 serviceTypeDataSource: ServiceTypeDataSource)

        fun startTaskUpload(isImmediate: Boolean)

        //filters
        fun loadFilter(isAutomaticallyTriggered: Boolean?)

        fun onCheckedServiceGroupFilter(serviceGroup: ServiceGroup)

        fun onUncheckedServiceGroupFilter()

        fun onCreateFabBtnClick()

        fun deleteTask(tasks: List<TaskListItemViewModel>)

        /**
         * isSelectedAll is passed alongside the selected list for both confirming and cancelling
         * an action, so both paths receive the same selection information.
         */
        fun actionItemClicked(action: Action, selectedTaskList: List<TaskListItemViewModel>, isSelectedAll: Boolean)
        fun actionCancelClicked(selectedTaskList: List<TaskListItemViewModel>, isSelectedAll: Boolean)
        fun handleOnBackPressOnRootScreen()
        fun handleUnassignedTask(taskNumbers: String)
        fun handleUndoAction(tasks: List<Task>)
        fun handleUndoTaskSave(task: Task)
        fun setSelectedList(ids: List<Int>)
        fun getSelectedList(): MutableList<Int>
        fun getSelectedStatus(): String?
        fun setLastSelectedFilter(serviceGroupName: String?)
        fun setLastSearchQuery(query: String?)
        /**
         * logoutTrigger defaults to null, so onLogout() may be called without naming what caused
         * the logout.
         */
        fun onLogout(logoutTrigger: LogoutEvent.Trigger? = null)
    }

    interface View : BaseView<Presenter> {
        fun setTaskListTypeRule(taskListTypeRule: TaskListTypeRule)

        fun updateView(updateOrCreatedTask: TaskListItemViewModel)

        fun updateView(tasksFromDb: MutableList<TaskListItemViewModel>)

        fun showUndoMessage(action: String, tasks: List<Task>)

        fun updateEmptyViewVisibility(show: Boolean)

        fun setTitle(taskScreenTitle: String)

        fun showLogoutDialog(
                show: Boolean,
                confirmAction: Runnable)

        fun showLoadProgress(isRefreshing: Boolean)

        fun showActionProgress(show: Boolean)

        fun showNoNetworkConnectionMessage(show: Boolean)

        fun showUnassignedTaskMessage(taskNumbers: String)

        fun showCreateFabBtn(show: Boolean)

        fun showServiceGroupFilterDropDown(show: Boolean)

        fun resetActionMode()

        fun showActions()
        fun cancelAction()

        fun hideApplication()
        fun showSessionTimedOutMessage(show: Boolean)
        fun updateStaleUI()

    }

    /**
     * When callers pass nothing, the defaults make an upload immediate and a download count as
     * automatically triggered; the download flag is nullable, so an explicit null is also allowed.
     */
    interface ServiceManager {
        fun startBackgroundTaskUpload(isImmediate: Boolean = true)

        fun startTaskDownload(isAutomaticallyTriggered: Boolean? = true)
    }

    interface Navigator {
        fun finishActivity()

        fun showServiceTypeListScreen()

        fun hideTaskList(show: Boolean)
    }
}

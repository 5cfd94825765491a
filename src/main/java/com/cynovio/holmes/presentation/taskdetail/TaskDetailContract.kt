/*
 * Declares the MVP contract for the task detail screen. The View renders the task, header links,
 * action buttons and a range of confirmation, undo, error and success messages. The Presenter
 * handles actions, undo, form navigation, uploads and cancellation, and exposes an attachment
 * presenter. The Navigator moves between the task list, forms, remarks, home and notification
 * screens and starts the task update and upload services. Permission asks for location and camera
 * access and revokes camera URI grants.
 */
package com.cynovio.holmes.presentation.taskdetail

import com.cynovio.holmes.commons.ui.mvp.BasePresenter
import com.cynovio.holmes.commons.ui.mvp.BaseView
import com.cynovio.holmes.commons.ui.widget.IconHelper
import com.cynovio.holmes.model.repo.Form
import com.cynovio.holmes.model.repo.Task
import com.cynovio.holmes.presentation.taskdetail.model.TaskDetailViewModel

interface TaskDetailContract {

    interface View : BaseView<Presenter> {

        fun showTaskInfoHeader()
        fun setTask(taskDetailViewModel: TaskDetailViewModel)
        fun playSuccessNotificationSound()
        fun showServiceTypeInfo(taskServiceType: String)
        /**
         * Overloaded: this variant takes a single label, the one below takes a separate title and
         * message.
         */
        fun showActionConfirmationMessage(label: String)
        fun showUndoMessage(action: String, task: Task)
        fun showActionErrorMessage(title: String, message: String)
        fun showOfflineActionSuccessMessage(message: String)
        fun showActionConfirmationMessage(title: String, message: String)
        fun showHeaderLinks(forms: Collection<Form>)
        /**
         * Each call adds one button; icon may be null, and the two flags mark online-only actions
         * and the single-action case.
         */
        fun addActionButton(label: String, icon: String?, onlineOnly: Boolean, isOneActionOnly: Boolean)
        fun resetActions()

        fun showHideAttachmentButtons(isVisible: Boolean)
        fun setIsHeaderClicked(isHeaderClicked: Boolean)
        fun hideNavigationLauncherButton()
        fun showInvalidParamsErrorMessage()
        fun showTaskDoesNotExistErrorMessage()
        fun showDateCreatedContainer(dateCreated: String)
        fun showDispatchDatePastDateErrorMessage()
        fun showOnlineActionSuccessMessage()
        fun showCancelApplicationBtn(show: Boolean)
        fun showCancelApplicationDialog()
        fun showRemarksButton(isVisible: Boolean)
        fun setIconHelper(iconHelper: IconHelper)
        fun showAutoSaveMessage(taskNumber: String)
        fun reloadMenu()
    }

    interface Presenter : BasePresenter {
        /**
         * Gives the detail presenter a handle on a TaskAttachmentContract presenter; it is
         * non-null, so it must be assigned before first use.
         */
        var taskAttachmentPresenter: TaskAttachmentContract.Presenter
        fun onStart()
        fun returnToTaskList()
        fun onHeaderClicked(formFieldMobileId: Int, formHeaderLabel: String)

        fun setInitialServiceType(serviceTypeId: String)
        fun handleAction(actionLabel: String)
        fun showHomeScreen()
        fun onHomeClicked()
        fun formSectionSelected(headerIndex: Int)
        fun attemptAction(actionLabel: String)
        fun handleUndoAction(task: Task)
        fun onFormFieldUpdate()
        fun startTaskUpload()
        fun createOptionsMenu()
        fun onCancelApplicationClicked()
        fun cancelTask()
        fun onVideoAttachmentDownload(path: String)
        fun onRemarksClicked()
    }

    interface Navigator {
        fun showTaskListScreen()
        fun showPreviousScreen()
        fun showFormDetail()
        fun initializeRemarksPresentation()
        fun showTaskDetail()
        fun showRemarksScreen()
        /**
         * Carries everything the form screen needs: task id, whether the form may be edited, the
         * header field and label to open at, and a title.
         */
        fun showFormsScreen(mobileTaskId: Int, isFormEditable: Boolean, formFieldMobileId: Int, formHeaderLabel: String, title: String)
        fun showHomeScreen()
        fun showNotificationScreen()
        /**
         * The task screen is passed as a String here, not as a TaskScreen object.
         */
        fun invokeTaskUpdateIntentService(mobileTaskId: Int, taskScreen: String, taskType: Int)
        fun invokeTaskUploadService()
    }

    interface Permission {
        fun requestLocationAccess(vararg permissions: String)
        /**
         * Array-based, unlike the vararg location request above.
         */
        fun requestPictureCamera(permissions: Array<String>)
        fun requestPictureWriteExternal(permissions: Array<String>)
        fun revokeUriPermissionsForCamera()
    }
}

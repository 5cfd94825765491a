/*
 * Shows one task's detail screen: a header with the task number, display text, status badge,
 * priority and scheduled icons and a navigation button; a list of forms with one link per HEADER1
 * section; a media grid and a document list of attachments; and an options menu of attachment and
 * task-action items. The fragment is a passive view for two presenters. Menu clicks and adapter
 * callbacks go to them, and they push content back through the show, add and set methods. The menu
 * can only be edited after onCreateOptionsMenu has stored it. The header reads the model passed to
 * setTask, so setTask must come before showTaskInfoHeader. Most public methods return at once when
 * the fragment is not added to an activity.
 */
package com.cynovio.holmes.presentation.taskdetail

import android.content.DialogInterface
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.support.design.widget.Snackbar
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.AbsListView
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import com.cynovio.holmes.R
import com.cynovio.holmes.commons.extensions.any.ifNotNull
import com.cynovio.holmes.commons.ui.notification.SnackBarNotification
import com.cynovio.holmes.commons.ui.widget.IconHelper
import com.cynovio.holmes.commons.ui.widget.NavigationLauncherButton
import com.cynovio.holmes.commons.ui.widget.extensions.view.setDisplayed
import com.cynovio.holmes.data.source.SettingsDataSource
import com.cynovio.holmes.data.source.local.SettingsLocalDataSource
import com.cynovio.holmes.domain.usecase.task.LoadTaskUseCase
import com.cynovio.holmes.model.FieldType
import com.cynovio.holmes.model.repo.Form
import com.cynovio.holmes.model.repo.FormField
import com.cynovio.holmes.model.repo.Task
import com.cynovio.holmes.model.repo.TaskAttachment
import com.cynovio.holmes.model.repo.TaskStatus
import com.cynovio.holmes.presentation.BaseFragment
import com.cynovio.holmes.presentation.FormComparator
import com.cynovio.holmes.presentation.TaskAttachmentComparator
import com.cynovio.holmes.presentation.attach.DocumentListAdapter
import com.cynovio.holmes.presentation.attach.IntentFileResultHandler
import com.cynovio.holmes.presentation.attach.MediaAdapter
import com.cynovio.holmes.presentation.taskdetail.model.TaskDetailViewModel
import com.cynovio.holmes.util.AlertManager
import com.cynovio.holmes.util.ColorUtil
import com.cynovio.holmes.util.ToastManager
import com.cynovio.holmes.widget.FormWidgetFactory
import com.google.common.base.Predicate
import com.google.common.eventbus.Subscribe

import java.text.MessageFormat
import java.util.ArrayList
import java.util.Collections

/**
 * Implements the view side of the task-detail and attachment contracts and the callback interfaces
 * of both attachment adapters, so the adapters call back into this fragment.
 */
class TaskDetailFragment: BaseFragment(), TaskDetailContract.View,
        TaskAttachmentContract.View, IntentFileResultHandler.View, MediaAdapter.View,
        DocumentListAdapter.View {

    private var formWidgetFactory: FormWidgetFactory? = null

    /**
     * Both list views are looked up again on every onCreateView and get newly built adapters
     * there.
     */
    private var documentList: AbsListView? = null
    private var mediaGrid: AbsListView? = null

    /**
     * Assigned only in onCreateView. Methods that touch either adapter, such as add, showMediaGrid
     * or setTaskEditable, must not run before it, or the lateinit access throws.
     */
    override lateinit var mediaGridAdapter: MediaAdapter
        private set
    override lateinit var documentListAdapter: DocumentListAdapter
        private set

    /**
     * Inflated once and kept, so a second onCreateView returns the same view tree and only
     * re-binds children and adapters to it.
     */
    private var rootView: View? = null
    private var emptyListView: View? = null
    private var emptyGridView: View? = null
    /**
     * The inflater and container are kept from onCreateView for assembleForms and createHeader1.
     * If they are still null, inflate yields null and the LinearLayout cast fails, so form links
     * need the view created first.
     */
    private var inflater: LayoutInflater? = null
    private var container: ViewGroup? = null
    private var taskInfoContainer: LinearLayout? = null
    /**
     * Found in onCreateOptionsMenu; stays null until the menu exists, so showCancelApplicationBtn
     * does nothing before then.
     */
    private var cancelApplication: MenuItem? = null

    /**
     * Both presenters are assigned from outside and started on each onCreateView.
     */
    override var presenter: TaskDetailContract.Presenter? = null

    override var attachmentPresenter: TaskAttachmentContract.Presenter? = null


    /**
     * The menu last passed to onCreateOptionsMenu. Every method that edits menu items goes through
     * it and does nothing while it is null.
     */
    private var menu: Menu? = null
    private var iconHelper: IconHelper? = null
    private var taskInfoViewHolder: TaskInfoViewHolder? = null
    /**
     * Set through setTask; the header methods read all their values from it.
     */
    private var taskDetailViewModel: TaskDetailViewModel? = null
    private var settingsDataSource: SettingsDataSource? = null

    /**
     * Guards the form section links against repeat taps. The first tap sets it, and only
     * setIsHeaderClicked clears it again.
     */
    private var isHeaderClicked: Boolean = false

    /**
     * setHasOptionsMenu(true) makes the host call onCreateOptionsMenu and onPrepareOptionsMenu.
     * The settings source supplies the undo timeout used in showUndoMessage.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        super.setHasOptionsMenu(true)

        settingsDataSource = SettingsLocalDataSource.getInstance()
        formWidgetFactory = FormWidgetFactory.instance
    }

    /**
     * Binds the attachment views, builds both adapters with the isDeleteAttachmentEnabled
     * predicate, builds the header holder, and only then starts the presenters, so their first
     * callbacks find the views bound.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {

        this.inflater = inflater
        this.container = container

        // Re-inflating is skipped when a view tree survives from an earlier call.
        if (this.rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_task_detail, container, false)
        }

        mediaGrid = rootView?.findViewById(R.id.gridview)
        emptyGridView = rootView?.findViewById(R.id.empty_grid_indicator)

        documentList = rootView?.findViewById(R.id.listview)
        emptyListView = rootView?.findViewById(R.id.empty_list_indicator)

        // isDeleteAttachmentEnabled is a property initialised when the fragment is constructed, so
        // it is ready by the time the adapters receive it here.
        mediaGridAdapter = MediaAdapter(requireActivity(), sessionPreferences, isDeleteAttachmentEnabled, this)
        documentListAdapter = DocumentListAdapter(requireActivity(), sessionPreferences, this,
                                                     isDeleteAttachmentEnabled)
        mediaGrid?.adapter = mediaGridAdapter
        documentList?.adapter = documentListAdapter

        taskInfoContainer = rootView?.findViewById(R.id.grp_taskDetail_header)
        // Each header view is looked up by id. build() uses non-null assertions for all seven
        // fields, so an id missing from the layout fails here.
        taskInfoViewHolder = TaskInfoViewHolder.Builder()
                .setIconTaskPriority(taskInfoContainer!!.findViewById(R.id.txt_all_taskPriorityIcon))
                .setIconTaskScehduled(taskInfoContainer!!.findViewById(R.id.txt_all_taskScheduledIcon))
                .setTxtTaskNumber(
                        taskInfoContainer!!.findViewById(R.id.txt_taskDetail_taskNumber))
                .setTxtDisplayText(
                        taskInfoContainer!!.findViewById(R.id.txt_task_detail_display_text))
                .setTxtServiceType(
                        taskInfoContainer!!.findViewById(R.id.txt_task_detail_service_type))
                .setTxtTaskStatus(taskInfoContainer!!.findViewById(R.id.task_task_status_badge))
                .setBtnNavLaunch(rootView!!.findViewById(R.id.btn_task_detail_navigation_launcher))
                .build()

        // Starting the presenters here, rather than in onCreate, means they start again whenever
        // the view is recreated.
        if(presenter != null)
            presenter?.start()

        if(attachmentPresenter !=null)
            attachmentPresenter?.start()

        return rootView
    }

    /**
     * createOptionsMenu runs here and again in onCreateOptionsMenu, so the items it asks for can
     * be requested more than once for the same menu.
     */
    override fun onPrepareOptionsMenu(menu: Menu?) {
        super.onPrepareOptionsMenu(menu)
        presenter?.createOptionsMenu()
    }

    /**
     * Keeps the inflated menu and its cancel item so later presenter calls can change items
     * without another lookup.
     */
    override fun onCreateOptionsMenu(menu: Menu?, inflater: MenuInflater?) {
        inflater?.inflate(R.menu.menu_taskdetail, menu)
        cancelApplication = menu?.findItem(R.id.action_cancel_application)
        this.menu = menu

        presenter?.createOptionsMenu()
    }

    /**
     * Dispatches in a fixed order: up button, dynamic action items, the three attachment items,
     * remarks, cancel application. The method returns true for every item, null included, so no
     * selection reaches other handlers.
     */
    override fun onOptionsItemSelected(item: MenuItem?): Boolean {

        if (item != null && item.itemId== ID_UP_BUTTON) {
            presenter?.onHomeClicked()
            return true
        }

        // Action items are created by addActionButton in ID_MENUGRP_ACTIONS with their label as
        // title, so the title names the action for the presenter.
        if (item != null && item.groupId == ID_MENUGRP_ACTIONS) {
            presenter?.attemptAction(item.title.toString())
            return true
        }

        if (item != null && item.itemId == R.id.menuItem_taskDetail_browseFile) {
            attachmentPresenter?.onRequestBrowseFile()
            return true
        }

        if (item != null && item.itemId == R.id.menuItem_taskDetail_photoCapture) {
            attachmentPresenter?.onRequestCapturePhoto()
            return true
        }

        if (item != null && item.itemId == R.id.menuItem_taskDetail_videoRecord) {
            attachmentPresenter?.onRequestRecordVideo()
            return true
        }

        if (item != null && item.itemId == R.id.menuItem_taskDetail_remarks) {
            presenter?.onRemarksClicked()
        }

        if (item != null && item.itemId == R.id.action_cancel_application) {
            presenter?.onCancelApplicationClicked()
            return true
        }

        return true
    }


    /**
     * MessageFormat puts the task number into the resource's argument slot. forceShowToast is used
     * instead of showToast for this message.
     */
    override fun showAutoSaveMessage(taskNumber: String) {

        if (!isAdded) {
            return
        }


        // getString is safe to call here because the isAdded check above has already passed.
        val message = MessageFormat
                .format(getString(R.string.toast_auto_save), taskNumber)
        if (activity != null) {
            ToastManager.forceShowToast(activity!!, message)
        }
    }

    /**
     * runOnUiThread runs the block at once on the main thread and posts it otherwise, so
     * presenters may call this from a worker thread.
     */
    override fun showDispatchDatePastDateErrorMessage() {

        if (!isAdded) {
            return
        }

        if (activity != null) {
            // context is read again inside the block because the fragment may have detached before
            // the posted block runs.
            activity!!.runOnUiThread { context?.let { ToastManager.showToast(it, R.string.toast_date_is_past_date) } }
        }
    }

    override fun showInvalidParamsErrorMessage() {

        if (!isAdded) {
            return
        }

        if (activity != null) {
            activity!!.runOnUiThread { context?.let { ToastManager.showToast(it, R.string.toast_task_unable_to_load_invalid_param) } }
        }
    }

    override fun showTaskDoesNotExistErrorMessage() {

        if (!isAdded) {
            return
        }

        if (activity != null) {
            activity!!.runOnUiThread { context?.let { ToastManager.showToast(it, R.string.toast_task_not_exist) } }
        }
    }

    /**
     * Same thread handling as the error toasts above, but with forceShowToast.
     */
    override fun showTotalFileSizeExceededAfterTranscode() {
        if (!isAdded) {
            return
        }

        if (activity != null) {
            activity!!
                    .runOnUiThread {
                        context?.let {
                            ToastManager.forceShowToast(
                                    it,
                                    R.string.toast_total_attachments_size_exceeded_after_transcode)
                        }
                    }
        }

    }

    /**
     * Unlike the neighbouring methods, this toast is not posted through runOnUiThread, so callers
     * must already be on the main thread.
     */
    override fun showDownloadCompleteMessage() {

        if (!isAdded) {
            return
        }

        context?.let { ToastManager.showToast(it, R.string.file_download_successful) }

    }

    override fun showTranscodeInProgressMessage() {
        if (!isAdded) {
            return
        }

        if (activity != null) {
            activity!!
                    .runOnUiThread {
                        context?.let {
                            ToastManager.forceShowToast(
                                    it,
                                    R.string.toast_transcode_in_progress)
                        }
                    }
        }

    }

    /**
     * String.format applies the resource's format pattern to the Long megabyte count. The toast is
     * then posted to the UI thread.
     */
    override fun showRemainingSpaceForMediaAttachment(fileSizeInMb: Long) {
        if (!isAdded) {
            return
        }

        val message = String.format(requireActivity()
                .getString(R.string.toast_remaining_space_for_media_attachment),
                                    fileSizeInMb)
        requireActivity()
                .runOnUiThread {
                    ToastManager
                            .forceShowToast(requireContext(), message)
                }
    }


    /**
     * Enables or disables video, browse, photo, actions and remarks as a group. Items missing from
     * the menu are skipped by the safe calls. showUndoMessage uses this to block these items while
     * an undo is pending.
     */
    override fun enableActionMenuItems(isEnabled: Boolean) {

        if (!isAdded) {
            return
        }


        val videoItem = menu?.findItem(R.id.menuItem_taskDetail_videoRecord)
        val fileBrowseItem = menu?.findItem(R.id.menuItem_taskDetail_browseFile)
        val photoCaptureItem = menu?.findItem(R.id.menuItem_taskDetail_photoCapture)
        val actionsItem = menu?.findItem(R.id.menuItem_taskDetail_actions)
        val remarksMenuItem = menu?.findItem(R.id.menuItem_taskDetail_remarks)

        videoItem?.isEnabled = isEnabled
        fileBrowseItem?.isEnabled = isEnabled
        photoCaptureItem?.isEnabled = isEnabled
        actionsItem?.isEnabled = isEnabled
        remarksMenuItem?.isEnabled = isEnabled
    }

    /**
     * The container is made visible here and never hidden again by this class.
     */
    override fun showDateCreatedContainer(dateCreated: String) {

        if (!isAdded) {
            return
        }

        val dateCreatedContainer = rootView?.findViewById<LinearLayout>(R.id.date_created_container)
        dateCreatedContainer?.visibility = View.VISIBLE
        dateCreatedContainer?.findViewById<TextView>(R.id.date_created)?.text = dateCreated
    }

    /**
     * A model without an address hides the button. With an address, the button gets both the
     * coordinates and the address text as its destination.
     */
    private fun showNavigationLauncherButton() {

        if (!isAdded) {
            return
        }
        val address = taskDetailViewModel?.navigationAddress

        if (address != null) {
            taskInfoViewHolder?.btnNavLaunch?.setDestinationLatLong(address.latitude, address.longitude)
            taskInfoViewHolder?.btnNavLaunch?.setDestinationString(address.toString())
            taskInfoViewHolder?.btnNavLaunch?.visibility = View.VISIBLE
        }else {
            hideNavigationLauncherButton()
        }
    }

    override fun hideNavigationLauncherButton() {
        if (!isAdded) {
            return
        }
        taskInfoViewHolder?.btnNavLaunch?.visibility = View.GONE
    }

    /**
     * Fills the whole header from the stored model. The status colour comes from Color.parseColor
     * on the status colour string, for example "#FF0000" gives 0xFFFF0000. It falls back to gray
     * when the status or its colour is null. parseColor throws on a string it cannot parse.
     */
    override fun showTaskInfoHeader() {

        if (!isAdded) {
            return
        }

        taskInfoViewHolder?.txtTaskNumber?.text = taskDetailViewModel?.taskNumber
        taskInfoViewHolder?.txtTaskDisplayText?.text = taskDetailViewModel?.displayText

        val taskStatus = taskDetailViewModel?.taskStatus
        val taskStatusColor = if (taskStatus?.color != null) Color.parseColor(taskStatus.color) else Color.GRAY

        showDisplayText()
        showTaskStatusBadge(taskStatus, taskStatusColor)
        showPriorityIcon()
        showScheduledIcon()
        showNavigationLauncherButton()
        // The service type is set last and can be replaced later through showServiceTypeInfo.
        taskInfoViewHolder?.txtServiceType?.text = taskDetailViewModel?.serviceType
    }

    override fun showServiceTypeInfo(taskServiceType: String) {
        if (!isAdded) {
            return
        }

        taskInfoViewHolder?.txtServiceType?.text = taskServiceType
    }

    /**
     * Clears the container first, so a repeated call replaces the form links instead of appending
     * to them.
     */
    override fun showHeaderLinks(forms: Collection<Form>) {

        if (!isAdded) {
            return
        }

        val formContainer = rootView?.findViewById<LinearLayout>(R.id.forms_container)

        formContainer?.removeAllViews()

        // The forms are copied into an ArrayList because assembleForms sorts its list in place.
        val formHeaderLinksPanelView = assembleForms(ArrayList(forms))
        formContainer?.addView(formHeaderLinksPanelView)
        formContainer?.visibility = View.VISIBLE
    }

    /**
     * Only stores the model. Nothing is redrawn until showTaskInfoHeader runs.
     */
    override fun setTask(taskDetailViewModel: TaskDetailViewModel) {
        this.taskDetailViewModel = taskDetailViewModel
    }

    /**
     * The presenter calls this to reopen the section links after the isHeaderClicked guard has
     * closed them.
     */
    override fun setIsHeaderClicked(isHeaderClicked: Boolean) {
        this.isHeaderClicked = isHeaderClicked
    }


    /**
     * Adds a task action whose menu id is label.hashCode(). In one-action mode it becomes a
     * top-level item in the actions group, always shown in the app bar, and it is skipped if an
     * item with that id already exists. Otherwise it goes into the actions submenu, which is made
     * visible with a "launch" icon. The submenu has no duplicate check; resetActions clears it
     * instead.
     */
    override fun addActionButton(label: String, icon: String?, onlineOnly: Boolean,
                                 isOneActionOnly: Boolean) {

        if (!isAdded) {
            return
        }

        var menuItem: MenuItem? = null
        if (isOneActionOnly) {
            menuItem = menu?.findItem(label.hashCode())

            if (menuItem != null) {
                // Skip for actions that have been added
                return
            }
            // FLAG_APPEND_TO_GROUP places the item after the existing members of the actions
            // group.
            menuItem = menu?.add(ID_MENUGRP_ACTIONS, label.hashCode(), Menu.FLAG_APPEND_TO_GROUP,
                               label)
        } else {
            val actionsMenu = menu?.findItem(R.id.menuItem_taskDetail_actions)
            actionsMenu
                    ?.icon = iconHelper?.getDrawableIcon("launch", R.color.text_color_dark,
                                                         R.dimen.icon_size_small_dp)
            actionsMenu?.isVisible = true

            val subMenu = actionsMenu?.subMenu
            if (subMenu != null) {
                // A null submenu leaves menuItem null, and every later step then skips the item.
                menuItem = subMenu
                        .add(ID_MENUGRP_ACTIONS, label.hashCode(), Menu.FLAG_APPEND_TO_GROUP,
                             label)
            }
        }
        menuItem?.isVisible = true

        // Only the top-level single action is forced into the app bar; submenu entries stay in
        // their menu.
        if (isOneActionOnly && menuItem != null) {
            menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)
        }

        icon.ifNotNull {
            if (menuItem != null) {

                // The app-bar item gets the dark text colour and the submenu entry the normal text
                // colour, both at the small icon size.
                val drawable = if (isOneActionOnly)
                    iconHelper
                            ?.getDrawableIcon(it, R.color.text_color_dark,
                                              R.dimen.icon_size_small_dp)
                else
                    iconHelper
                            ?.getDrawableIcon(it, R.color.text_color, R.dimen.icon_size_small_dp)

                menuItem.icon = drawable
            }
        }
    }

    /**
     * context is checked before the non-null assertion so a detached fragment plays nothing.
     */
    override fun playSuccessNotificationSound() {

        if (!isAdded) {
            return
        }

        if (context != null) {
            AlertManager.playSuccessNotificationSound(context!!)
        }
    }

    override fun setIconHelper(iconHelper: IconHelper) {
        this.iconHelper = iconHelper
    }

    /**
     * Builds the text from the confirm_action_message pattern and passes the label as the dialog
     * title. The two-argument overload hands that title to handleAction, so the title must be the
     * action label itself.
     */
    override fun showActionConfirmationMessage(label: String) {
        if (!isAdded) {
            return
        }

        val message = MessageFormat.format(
                getString(R.string.confirm_action_message), label)
        showActionConfirmationMessage(label, message)
    }

    override fun showOnlineActionSuccessMessage() {

        if (!isAdded) {
            return
        }

        if (activity != null) {
            ToastManager.showToast(activity!!, R.string.toast_warning_sync_offline)
        }

    }

    override fun showOfflineActionSuccessMessage(message: String) {

        if (!isAdded) {
            return
        }

        if (activity != null) {
            ToastManager.showToast(activity!!, message)
        }

    }

    /**
     * Shows a single Error entry; its button only dismisses the dialog.
     */
    override fun showActionErrorMessage(title: String, message: String) {

        if (!isAdded) {
            return
        }

        val content = AlertManager.Content()
        content.type = AlertManager.Type.Error
        content.message = message
        AlertManager
                .showCustomMessageDialog(
                        requireContext(), title,
                        listOf(content),
                        DialogInterface.OnClickListener { dialog, _ -> dialog.dismiss() })
    }

    /**
     * The negative button dismisses the dialog; the positive button passes title to
     * presenter.handleAction. Any other button value does nothing.
     */
    override fun showActionConfirmationMessage(title: String, message: String) {

        if (!isAdded) {
            return
        }

        val content = AlertManager.Content()
        content.type = AlertManager.Type.Confirmation
        content.message = message

        AlertManager
                .showCustomConfirmationDialog(requireContext(), title,
                                              listOf(content),
                                              object : DialogInterface.OnClickListener {
                                                  override fun onClick(dialog: DialogInterface,
                                                                       which: Int) {
                                                      when (which) {
                                                          DialogInterface.BUTTON_NEGATIVE -> dialog
                                                                  .dismiss()

                                                          DialogInterface.BUTTON_POSITIVE -> presenter
                                                                  ?.handleAction(title)
                                                      }
                                                  }
                                              })
    }

    /**
     * Only the submenu is cleared and hidden. Top-level single-action items added in one-action
     * mode stay in the menu.
     */
    override fun resetActions() {

        if (!isAdded) {
            return
        }

        val actionsMenu = menu?.findItem(R.id.menuItem_taskDetail_actions)
        actionsMenu?.subMenu?.clear()
        actionsMenu?.isVisible = false
    }

    /**
     * invalidateOptionsMenu makes the host rebuild the menu, which runs onCreateOptionsMenu and
     * onPrepareOptionsMenu and therefore createOptionsMenu again.
     */
    override fun reloadMenu() {

        if (!isAdded) {
            return
        }

        val activity = super.getActivity()
        activity?.invalidateOptionsMenu()
    }

    override fun showHideAttachmentButtons(isVisible: Boolean) {

        if (!isAdded) {
            return
        }

        menu?.setGroupVisible(R.id.menuGroup_taskDetail_attachments, isVisible)
    }

    /**
     * isMedia decides the target: media goes to the grid adapter, everything else to the document
     * list adapter.
     */
    override fun add(attachment: TaskAttachment) {

        if (!isAdded) {
            return
        }

        if (attachment.isMedia)
            mediaGridAdapter.add(attachment)
        else
            documentListAdapter.addAttachment(attachment)
    }


    /**
     * Disables the action items and shows a snackbar with the undo timeout from settings. Undo
     * calls handleUndoAction and returns home. A timeout, manual dismissal or replacement by
     * another snackbar instead re-enables the items, clears the current task, starts the upload,
     * returns home and plays the success sound. Dismissal by the undo action or by a swipe takes
     * none of these steps.
     */
    override fun showUndoMessage(action: String, task: Task) {

        if (!isAdded) {
            return
        }

        enableActionMenuItems(false)
        if (activity != null) {
            // settingsDataSource is assigned in onCreate; the non-null assertion relies on that
            // having run.
            val snackbar = Snackbar.make(activity!!.findViewById(android.R.id.content),
                                         action,
                                         settingsDataSource!!.actionUndoTimeout)
                    .setAction(R.string.txt_tasklist_undo, object : View.OnClickListener {
                        override fun onClick(view: View) {
                            presenter?.handleUndoAction(task)
                            presenter?.showHomeScreen()
                        }
                    })
            snackbar.show()
            // The callback is added after show(), but it is still in place before any dismissal
            // can fire.
            snackbar.addCallback(object : Snackbar.Callback() {
                override fun onDismissed(transientBottomBar: Snackbar?, event: Int) {
                    super.onDismissed(transientBottomBar, event)

                    if (event == DISMISS_EVENT_TIMEOUT || event == DISMISS_EVENT_MANUAL || event == DISMISS_EVENT_CONSECUTIVE) {
                        enableActionMenuItems(true)
                        // The cached task is cleared before the upload starts and the screen
                        // changes.
                        LoadTaskUseCase.clearCurrentTask()
                        presenter?.startTaskUpload()

                        presenter?.showHomeScreen()
                        playSuccessNotificationSound()
                    }
                }
            })
        }
    }

    override fun setPhotoSyncEnabled(photoSyncingEnabled: Boolean) {

        if (!isAdded) {
            return
        }

        documentListAdapter.setPhotoSyncEnabled(photoSyncingEnabled)
    }

    override fun setTaskEditable(taskEditable: Boolean) {

        if (!isAdded) {
            return
        }

        documentListAdapter.setTaskEditable(taskEditable)
    }

    override fun showNoFileBrowserAvailable() {

        if (!isAdded) {
            return
        }

        if (activity != null) {
            ToastManager.forceShowToast(activity!!, R.string.toast_no_file_manager_app)
        }
    }

    override fun showInvalidMimetype() {

        if (!isAdded) {
            return
        }

        if (activity != null) {
            ToastManager.forceShowToast(activity!!, R.string.toast_invalid_mimetype)
        }
    }

    /**
     * Forwards the media adapter's delete request to the attachment presenter; this class does not
     * touch the adapter's list here.
     */
    override fun removeMediaAttachment(taskAttachment: TaskAttachment) {

        if (!isAdded) {
            return
        }

        attachmentPresenter?.removeMediaAttachment(taskAttachment)
    }

    override fun showImageViewerScreen(mediaUri: String, images: ArrayList<String>) {

        if (!isAdded) {
            return
        }

        attachmentPresenter?.showImageViewerScreen(mediaUri, images)
    }

    override fun playVideo(mediaUri: String) {

        if (!isAdded) {
            return
        }

        attachmentPresenter?.playVideo(mediaUri)
    }

    /**
     * getVisibility maps false to GONE, so the empty indicator gives up its space rather than just
     * turning invisible.
     */
    override fun showEmptyMediaView(isVisible: Boolean) {

        if (!isAdded) {
            return
        }

        emptyGridView?.visibility = getVisibility(isVisible)
    }

    override fun showEmptyDocumentView(isVisible: Boolean) {

        if (!isAdded) {
            return
        }

        emptyListView?.visibility = getVisibility(isVisible)
    }

    /**
     * Refreshes the grid, then sorts the adapter's attachment list in place with
     * TaskAttachmentComparator. The sort happens only when the grid is shown and the list is
     * non-null.
     */
    override fun showMediaGrid(isVisible: Boolean) {

        if (!isAdded) {
            return
        }

        mediaGridAdapter.notifyDataSetChanged()
        mediaGrid?.visibility = getVisibility(isVisible)

        val attachments = mediaGridAdapter.attachments
        if (isVisible && attachments != null) {
            Collections.sort(attachments, TaskAttachmentComparator())
        }
    }

    /**
     * Only ever shows the item. Passing false leaves it as it already is.
     */
    override fun showRemarksButton(isVisible: Boolean) {

        if (!isAdded) {
            return
        }

        if (isVisible) {
            val remarksMenuItem = menu?.findItem(R.id.menuItem_taskDetail_remarks)
            remarksMenuItem
                    ?.icon = iconHelper?.getDrawableIcon(getString(R.string.icon_remarks),
                                                         R.color.text_color_dark,
                                                         R.dimen.icon_size_small_dp)
            remarksMenuItem?.isVisible = true
        }
    }

    override fun showCancelApplicationBtn(show: Boolean) {
        if (!isAdded) {
            return
        }

        cancelApplication?.isVisible = show
    }

    /**
     * On confirmation, cancelTask runs before returnToTaskList.
     */
    override fun showCancelApplicationDialog() {
        if (!isAdded) {
            return
        }

        AlertManager.showConfirmationDialog(
                requireContext(),
                getString(R.string.error_title_warning),
                getString(R.string.cancel_application),
                {     presenter?.cancelTask()
                    presenter?.returnToTaskList() })
    }

    /**
     * Entries whose files no longer exist are dropped before the refresh, so the list and the
     * empty view match the files that are left.
     */
    override fun showDocumentList(isVisible: Boolean) {

        if (!isAdded) {
            return
        }

        documentListAdapter.removeNonExistingFiles()
        documentListAdapter.notifyDataSetChanged()
        documentList?.visibility = getVisibility(isVisible)

        val attachments = documentListAdapter.attachments
        if (isVisible && attachments != null) {
            Collections.sort(attachments, TaskAttachmentComparator())
        }
    }

    /**
     * Message failures in this block appear as snackbars anchored through SnackBarNotification,
     * not as toasts.
     */
    override fun showFileNotSupportedErrorMessage(fileExtension: String) {

        if (!isAdded) {
            return
        }

        if (isAdded) {

            val message = MessageFormat.format(
                    resources.getString(R.string.file_format_not_supported),
                    fileExtension)
            val notification = SnackBarNotification(this)
            notification.setMessage(message).show()
        }

    }

    override fun showFileUnknownErrorMessage(name: String) {
        if (!isAdded) {
            return
        }

        if (isAdded) {
            val message = MessageFormat.format(resources.getString(R.string.file_unknown), name)
            val notification = SnackBarNotification(this)
            notification.setMessage(message).show()

        }
    }



    override fun showFileNotFound() {
        if (!isAdded) {
            return
        }

        if (isAdded) {
            SnackBarNotification(this).setMessage(R.string.file_not_found).show()
        }
    }


    /**
     * These three methods check isAdded once, with the message inside the check.
     */
    override fun showUnableToAttachErrorMessage() {

        if (isAdded) {
            SnackBarNotification(this).setMessage(R.string.toast_unable_to_attach).show()
        }
    }

    override fun showDuplicateAttachmentError() {

        if (isAdded) {
            SnackBarNotification(this)
                    .setMessage(R.string.toast_duplicate_attachment).show()
        }
    }

    /**
     * Guava EventBus calls this for each posted FormSaveSuccessEvent once the fragment is
     * registered on a bus. It has no isAdded check and only tells the presenter that form fields
     * changed.
     */
    @Subscribe
    fun FormSaveSuccessEvent(formSaveSuccessEvent: FormSaveSuccessEvent) {

        presenter?.onFormFieldUpdate()
    }

    override fun showTotalFileSizeExceeded() {

        if (isAdded) {
            SnackBarNotification(this)
                    .setMessage(R.string.toast_total_attachments_size_exceeded).show()
        }

    }

    override fun onDownloadDocumentClicked(taskAttachment: TaskAttachment) {
        if (!isAdded) {
            return
        }

        attachmentPresenter?.onDownloadDocumentClicked(taskAttachment)
    }

    /**
     * A null file name or MIME type is dropped without any message.
     */
    override fun viewAttachment(mobileFileName: String?, mimeType: String?) {

        if (!isAdded) {
            return
        }

        if (mobileFileName != null && mimeType != null)
            attachmentPresenter?.viewAttachment(mobileFileName, mimeType)

    }


    override fun removeDocumentAttachment(taskAttachment: TaskAttachment) {

        if (!isAdded) {
            return
        }

        attachmentPresenter?.removeDocumentAttachment(taskAttachment)
    }

    /**
     * Guava Predicate given to both adapters to decide, per attachment, whether deletion is
     * allowed. The decision is delegated to the attachment presenter, and it is false while no
     * presenter is set. A null attachment fails the non-null assertion.
     */
    private val isDeleteAttachmentEnabled = object : Predicate<TaskAttachment> {
        override fun apply(t: TaskAttachment?): Boolean {
            return attachmentPresenter?.isDeleteAttachmentEnabled(t!!) ?: false
        }
    }

    /**
     * Click handler for one form section link. The first click sets isHeaderClicked and reports
     * the field id and label; later clicks do nothing until the presenter clears the flag.
     */
    private inner class HeaderOnClickListener(private val formFieldMobileId: Int,
                                              private val formHeaderLabel: String, private val index: Int) : View.OnClickListener {

        override fun onClick(view: View) {
            if (isHeaderClicked) {
                return
            }
            isHeaderClicked = true
            presenter?.onHeaderClicked(formFieldMobileId, formHeaderLabel)
        }
    }

    /**
     * A missing model counts as not scheduled, so the icon is hidden.
     */
    private fun showScheduledIcon() {
        taskInfoViewHolder?.iconTaskScehduled?.setDisplayed(taskDetailViewModel?.isScheduled ?: false)
    }

    /**
     * A missing model counts as not high priority, so the icon is hidden.
     */
    private fun showPriorityIcon() {
        taskInfoViewHolder?.iconTaskPriority?.setDisplayed(taskDetailViewModel?.isHighPriority ?: false)
    }

    /**
     * An empty display text hides its view entirely instead of leaving a blank line.
     */
    private fun showDisplayText() {

        if (!isAdded) {
            return
        }

        if (taskDetailViewModel != null && taskInfoViewHolder != null) {
            taskInfoViewHolder!!.txtTaskDisplayText.visibility =
                if (taskDetailViewModel!!.displayText.isEmpty())
                    View.GONE
                else
                    View.VISIBLE
        }
    }


    /**
     * Sorts the forms in place with FormComparator, then builds one inflated panel per form with
     * its title and section links. The section index carries over between forms: if form A has two
     * HEADER1 fields they get 0 and 1, and form B's first gets 2.
     */
    private fun assembleForms(forms: List<Form>): LinearLayout {
        // The vertical container uses the application context, not the activity context.
        val linearLayout = LinearLayout(activity?.applicationContext)
        linearLayout.orientation = LinearLayout.VERTICAL
        linearLayout.visibility = View.VISIBLE
        var index = 0
        Collections.sort(forms, FormComparator())

        for (form in forms) {
            val taskDetailFormHeader = inflater?.inflate(R.layout.layout_task_detail_form_header_panel, linearLayout, false) as LinearLayout
            val taskDetailTitle = taskDetailFormHeader
                    .findViewById<TextView>(R.id.txt_task_detail_form_header_panel_title)
            taskDetailTitle.text = form.title
            taskDetailTitle.visibility = View.VISIBLE
            // Create Header Link and add error indicator
            index = createSectionLinkAndAddErrorIndicator(form, taskDetailFormHeader, index)
            linearLayout.addView(taskDetailFormHeader)
        }
        return linearLayout
    }

    /**
     * Adds a link for each HEADER1 field, in field order, and returns the next free index. Other
     * field types are skipped. A null fields list fails the non-null assertion.
     */
    private fun createSectionLinkAndAddErrorIndicator(currentForm: Form,
                                                      headerPanel: LinearLayout, sectionIndex: Int): Int {
        var sectionIndex = sectionIndex

        for (field in currentForm.fields!!) {
            if (FieldType.HEADER1.intValue == field.type) {
                headerPanel.addView(createHeader1(field, sectionIndex))
                sectionIndex++
            }
        }

        return sectionIndex
    }

    /**
     * Inflated against container for layout parameters but not attached to it; the caller adds it
     * to the form panel. The label serves both as display text and as what the click listener
     * reports.
     */
    private fun createHeader1(formField: FormField, index: Int): LinearLayout {
        val header = inflater?.inflate(R.layout.task_detail_form_header_link, container, false) as LinearLayout
        val headerContainer = header.findViewById<LinearLayout>(R.id.header_container)
        val sectionName = header.findViewById<TextView>(R.id.txt_task_detail_form_header_name)
        sectionName.text = formField.label

        headerContainer.setOnClickListener(HeaderOnClickListener(formField.mobileFieldId, formField.label, index))

        // Method to toggle error indicator
        toggleErrorIndicatorDisplay(headerContainer, formField.isFieldMissing)

        return header
    }

    /**
     * Toggle the presence of the error indicator.
     */
    private fun toggleErrorIndicatorDisplay(formHeader: View, show: Boolean) {
        // The safe call lets a header layout without the icon pass quietly.
        val imgViewMissingFieldIndicator = formHeader.findViewById<ImageView>(
                R.id.txt_task_detail_formMissingFieldIcon)
        imgViewMissingFieldIndicator?.setDisplayed(show)
    }

    /**
     * Colours the badge text with the status colour and its fill with ColorUtil's transparent
     * version of that colour. The cast assumes the badge background is a GradientDrawable.
     */
    private fun showTaskStatusBadge(taskStatus: TaskStatus?, taskStatusColor: Int) {
        taskInfoViewHolder?.txtTaskStatus?.text = taskStatus?.label
        taskInfoViewHolder?.txtTaskStatus?.setTextColor(taskStatusColor)
        (taskInfoViewHolder?.txtTaskStatus?.background as GradientDrawable)
                .setColor(ColorUtil.applyColorTransparency(taskStatusColor))
    }

    /**
     * The private constructor allows creation only through Builder, and Builder guarantees that
     * all seven views are non-null.
     */
    private class TaskInfoViewHolder private constructor(val btnNavLaunch: NavigationLauncherButton,
                                                         val txtTaskNumber: TextView,
                                                         val txtTaskDisplayText: TextView,
                                                         val iconTaskPriority: View,
                                                         val iconTaskScehduled: View,
                                                         val txtTaskStatus: TextView,
                                                         val txtServiceType: TextView) {


        class Builder {
            private var btnNavLaunch: NavigationLauncherButton? = null
            private var txtTaskNumber: TextView? = null
            private var txtTaskDisplayText: TextView? = null
            private var iconTaskPriority: View? = null
            private var iconTaskScehduled: View? = null
            private var txtTaskStatus: TextView? = null
            private var txtServiceType: TextView? = null

            internal fun setBtnNavLaunch(btnNavLaunch: NavigationLauncherButton): Builder {
                this.btnNavLaunch = btnNavLaunch
                return this
            }

            internal fun setTxtTaskNumber(txtTaskNumber: TextView): Builder {
                this.txtTaskNumber = txtTaskNumber
                return this
            }

            internal fun setTxtDisplayText(txtTaskDisplayText: TextView): Builder {
                this.txtTaskDisplayText = txtTaskDisplayText
                return this
            }

            internal fun setIconTaskPriority(iconTaskPriority: View): Builder {
                this.iconTaskPriority = iconTaskPriority
                return this
            }

            internal fun setIconTaskScehduled(iconTaskScehduled: View): Builder {
                this.iconTaskScehduled = iconTaskScehduled
                return this
            }

            internal fun setTxtTaskStatus(txtTaskStatus: TextView): Builder {
                this.txtTaskStatus = txtTaskStatus
                return this
            }

            internal fun setTxtServiceType(txtServiceType: TextView): Builder {
                this.txtServiceType = txtServiceType
                return this

            }

            /**
             * Any setter that was skipped makes build fail on its non-null assertion.
             */
            fun build(): TaskInfoViewHolder {
                return TaskInfoViewHolder(btnNavLaunch!!, txtTaskNumber!!, txtTaskDisplayText!!,
                                          iconTaskPriority!!, iconTaskScehduled!!, txtTaskStatus!!,
                                          txtServiceType!!)
            }
        }
    }

    /**
     * Maps true to VISIBLE and false to GONE; hidden views take no layout space.
     */
    private fun getVisibility(isvisible: Boolean): Int {
        return if (isvisible) View.VISIBLE else View.GONE
    }

    companion object {

        /**
         * The platform id of the up/home button, matched first in onOptionsItemSelected.
         */
        val ID_UP_BUTTON = android.R.id.home

        /**
         * Group id of the dynamic action items added by addActionButton; onOptionsItemSelected
         * recognises actions by this group.
         */
        private val ID_MENUGRP_ACTIONS = 1001

        /**
         * Factory used to get a new fragment; it takes no arguments, so the presenters must be
         * assigned separately.
         */
        fun createFragment(): TaskDetailFragment {
            return TaskDetailFragment()
        }
    }


}

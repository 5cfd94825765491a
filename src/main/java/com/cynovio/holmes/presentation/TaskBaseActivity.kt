/*
 * Base activity for task screens that builds the task use cases and services in onCreate and then
 * acts as the TaskNavigator a TaskPresenter drives. The presenter calls back to add, remove, hide
 * or show mini buttons on fabMenu and to toggle action bar items. Clicks on those buttons and on
 * the cancel item are routed back to the presenter. Subclasses must assign fabMenu and
 * taskPresenter, and onCreate and onCreateOptionsMenu must run before the navigator callbacks,
 * because those callbacks dereference these fields with !!.
 */
package com.cynovio.holmes.presentation

import android.annotation.SuppressLint
import android.content.Intent
import android.os.Bundle
import android.support.v7.view.menu.MenuBuilder
import android.view.Menu
import android.view.MenuItem
import android.view.View

import com.cynovio.holmes.R
import com.cynovio.holmes.commons.broadcast.event.EventBusFactory
import com.cynovio.holmes.commons.logs.Logger
import com.cynovio.holmes.commons.usecase.UseCase
import com.cynovio.holmes.commons.usecase.UseCaseCallback
import com.cynovio.holmes.commons.usecase.UseCaseHandler
import com.cynovio.holmes.commons.usecase.UseCaseRequest
import com.cynovio.holmes.commons.usecase.UseCaseResponse
import com.cynovio.holmes.commons.util.collection.CollectionUtil
import com.cynovio.holmes.domain.usecase.task.TaskDeleteUseCase
import com.cynovio.holmes.model.repo.Task
import com.cynovio.holmes.presentation.chat.MessagingChatActivity
import com.cynovio.holmes.presentation.chat.MessagingContactsActivity
import com.cynovio.holmes.presentation.tasklist.TaskListActivity
import com.cynovio.holmes.service.AttachmentService
import com.cynovio.holmes.service.MessageService
import com.cynovio.holmes.service.ServiceTypeService
import com.cynovio.holmes.service.TaskSaveService
import com.cynovio.holmes.service.TaskSearchService
import com.cynovio.holmes.util.AlertManager
import com.cynovio.holmes.util.InjectionCore
import com.github.clans.fab.FloatingActionButton
import com.github.clans.fab.FloatingActionMenu

import org.apache.commons.lang3.StringUtils

/**
 * Base Task activity.
 * <p>
 * Other task activities should extend this class.
 */
abstract class TaskBaseActivity : BaseActivity(), TaskNavigator {

    /**
     * Not assigned here; a subclass must set it before any button callback runs, or the !!
     * dereferences throw.
     */
    var fabMenu: FloatingActionMenu? = null
    private var formsButton: FloatingActionButton? = null
    internal var scanButton: FloatingActionButton? = null
    internal var remarksButton: FloatingActionButton? = null
    protected var filter: String? = null
    /**
     * Keyed by label, so each label holds at most one button; created in onCreate.
     */
    private var floatingButtons: MutableMap<String, FloatingActionButton>? = null
    /**
     * Captured in onCreateOptionsMenu; toggleActionBarMenuEnabled casts and iterates it, so it
     * must be set first.
     */
    private var actionBarMenu: Menu? = null
    private var cancelApplication: MenuItem? = null
    /**
     * Null-checked in onCreateOptionsMenu but dereferenced with !! in option and click handlers.
     */
    var taskPresenter: TaskPresenter? = null
    private var useCaseHandler: UseCaseHandler? = null
    private var taskUpdateUseCase: UseCase<UseCaseRequest<Task>, UseCaseResponse<Task>>? = null
    private var taskDeleteUseCase: UseCase<UseCaseRequest<TaskDeleteUseCase.Request>, UseCaseResponse<TaskDeleteUseCase.Response>>? = null
    var taskSearchService: TaskSearchService? = null
    var taskSaveService: TaskSaveService? = null
    var attachmentService: AttachmentService? = null
    var serviceTypeService: ServiceTypeService? = null

    /**
     * Everything here is created after super.onCreate; the button map and use cases only exist
     * once this has run.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        floatingButtons = HashMap()
        useCaseHandler = InjectionCore.provideUseCaseHandler()
        taskUpdateUseCase = InjectionCore.provideTaskUpdateUseCase(this)
        taskDeleteUseCase = InjectionCore.provideTaskDeleteUseCase(this)
        taskSearchService = TaskSearchService()
        attachmentService = AttachmentService()
        taskSaveService = TaskSaveService()
        serviceTypeService = ServiceTypeService()
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        super.onCreateOptionsMenu(menu)
        actionBarMenu = menu
        // Kept so addCancelMenu can later show or hide this item on the presenter's request.
        cancelApplication = menu.findItem(R.id.action_cancel_application)
        // The presenter is notified only after the menu items are captured, so callbacks such as
        // addCancelMenu can reach them.
        if (this.taskPresenter != null) {
            taskPresenter!!.onCreateOptionsMenu()
        }
        // Logout is always hidden on task screens.
        val item = menu.findItem(R.id.action_logout)
        item.isVisible = false
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        // The cancel item is consumed here, and the presenter decides whether deletion proceeds.
        if (item!!.itemId == R.id.action_cancel_application) {
            taskPresenter!!.attemptDeleteTask()
            return true
        }
        // About finishes the activity but still falls through to the superclass handler.
        if (item.itemId == R.id.action_about) {
            finish()
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onBackPressed() {
        // Back first collapses an open fab menu; only a press with the menu closed leaves the
        // screen.
        if (fabMenu != null && fabMenu!!.isOpened) {
            fabMenu!!.close(true)
            return
        }
        super.onBackPressed()
    }

    /**
     * The target list comes from taskScreen, which must be non-null here.
     */
    override fun showTaskListScreen(isHistory: Boolean) {
        val taskScreen = taskScreen
        startActivity(TaskListActivity.getIntent(this, taskScreen!!))
    }

    /**
     * Creates the attachment button once and reuses it. For example, add=true twice adds it once,
     * because the second call sees a parent and skips. add=false removes it, and a later add=true
     * adds it again if it has no parent.
     */
    override fun addRemoveScanButton(add: Boolean) {
        if (add && scanButton == null) {
            scanButton = FloatingActionButton(this)
            scanButton!!.buttonSize = FloatingActionButton.SIZE_MINI
            scanButton!!.labelText = getString(R.string.action_attachment)
            scanButton!!.setImageResource(R.drawable.ic_attach_file_white_24dp)
            scanButton!!.setColorNormalResId(R.color.app_primary)
            // The click only closes the menu; it has no other action.
            scanButton!!.setOnClickListener { fabMenu!!.close(true) }
        }
        if (add && scanButton != null) {
            if (scanButton!!.parent == null) {
                fabMenu!!.addMenuButton(scanButton!!)
                return
            }
        }
        if (!add && scanButton != null) {
            fabMenu!!.removeMenuButton(scanButton!!)
        }
    }

    /**
     * Follows the same create-once, add-if-detached, remove-on-false pattern as
     * addRemoveScanButton, for the remarks button.
     */
    override fun addRemarksButton(add: Boolean) {
        if (add && remarksButton == null) {
            remarksButton = FloatingActionButton(this)
            remarksButton!!.buttonSize = FloatingActionButton.SIZE_MINI
            remarksButton!!.labelText = getString(R.string.action_add_remarks)
            remarksButton!!.setImageResource(R.drawable.ic_mode_edit_white_24dp)
            remarksButton!!.setColorNormalResId(R.color.app_primary)
            remarksButton!!.setOnClickListener { fabMenu!!.close(true) }
        }
        if (add && remarksButton != null) {
            if (remarksButton!!.parent == null) {
                fabMenu!!.addMenuButton(remarksButton!!)
                return
            }
        }
        if (!add && remarksButton != null) {
            fabMenu!!.removeMenuButton(remarksButton!!)
        }
    }

    /**
     * A repeated label is ignored, so the presenter can call this repeatedly without duplicating
     * buttons. The icon is a send icon when isOnlineOnly is true and a slideshow icon otherwise.
     */
    override fun addActionButton(label: String, isOnlineOnly: Boolean) {
        if (floatingButtons!![label] == null) {
            val button = FloatingActionButton(this)
            button.buttonSize = FloatingActionButton.SIZE_MINI
            button.labelText = label
            fabMenu!!.addMenuButton(button)
            floatingButtons!![label] = button
            if (isOnlineOnly) {
                button.setImageResource(R.drawable.ic_send_white_24dp)
            } else {
                button.setImageResource(R.drawable.ic_slideshow_white_24dp)
            }
            // The listener captures the label, and the presenter later receives it in
            // attemptAction.
            button.setOnClickListener(ActionButtonOnClickListener(label))
        }
    }

    /**
     * Buttons are detached before the map is cleared, so later addActionButton calls with the same
     * labels build fresh buttons.
     */
    override fun clearActionButton() {
        for (button in floatingButtons!!.values) {
            fabMenu!!.removeMenuButton(button)
        }
        floatingButtons!!.clear()
    }

    /**
     * Buttons are hidden with GONE rather than disabled, and they stay in the map, so
     * clearActionButton still removes them.
     */
    override fun toggleActionButtonEnabled(enabled: Boolean) {
        for (button in floatingButtons!!.values) {
            button.visibility = if (enabled) View.VISIBLE else View.GONE
        }
    }

    override fun addCancelMenu(show: Boolean) {
        cancelApplication!!.isVisible = show
    }

    /**
     * Casts to MenuBuilder to reach visibleItems, a restricted support API, hence the lint
     * suppression; only items visible at call time are toggled.
     */
    @SuppressLint("RestrictedApi")
    override fun toggleActionBarMenuEnabled(enabled: Boolean) {
        val menuBuilder = actionBarMenu as MenuBuilder
        val menuItems = menuBuilder.visibleItems
        for (menuItem in menuItems) {
            menuItem.isEnabled = enabled
        }
    }

    /**
     * Logout is signalled through the event bus instead of navigating directly. Messaging picks a
     * chat destination. Any other item finishes this activity and defers to the base handling.
     */
    fun navigate(item: MenuItem): Boolean {
        val i = item.itemId
        if (R.id.action_logout == i) {
            EventBusFactory.getInstance().getEventBus().post(LogoutEvent(LogoutEvent.Trigger.USER_INITIATED))
        } else if (R.id.action_messaging == item.itemId) {
            handleMessage()
        } else {
            finish()
            return super.onOptionsItemSelected(item)
        }
        return true
    }

    /**
     * Deletion happens only after the user confirms the dialog. On success the default task list
     * is opened; on failure the task is marked unsaved and the screen stays open.
     */
    fun cancelApplication(task: Task) {
        val title = getString(R.string.error_title_warning)
        val message = getString(R.string.cancel_application)
        AlertManager.showConfirmationDialog(this, title, message, {
            val requestValue = TaskDeleteUseCase.Request.newInstance(task)
            useCaseHandler!!.execute(taskDeleteUseCase!!, UseCaseRequest(requestValue), object : UseCaseCallback<UseCaseResponse<TaskDeleteUseCase.Response>> {
                override fun onSuccess(response: UseCaseResponse<TaskDeleteUseCase.Response>?) {
                    Logger.i(BaseActivity.TAG!!, "Successfully deleted task.")
                    startActivity(TaskListActivity.getDefaultIntent(this@TaskBaseActivity))
                }

                override fun onFailure(error: Exception) {
                    Logger.e(BaseActivity.TAG!!, "Failed to delete task.", error)
                    task.isSaved = false
                }
            })
        }
        )
    }

    /**
     * Inner class so each click can reach taskPresenter and fabMenu of the enclosing activity.
     */
    private inner class ActionButtonOnClickListener constructor(private val label: String): View.OnClickListener {
        override fun onClick(v: View) {
            taskPresenter!!.attemptAction(label)
            if (fabMenu!!.isOpened) {
                fabMenu!!.close(true)
            }
        }
    }

    /**
     * Opens contacts when there are no unread messages, when they come from several senders, or
     * when the sender's name can't be resolved; otherwise it opens the chat with the single
     * sender.
     */
    private fun handleMessage() {
        val service = MessageService()
        val messages = service.unreadMessages!!
        val intent: Intent
        if (messages!!.size == 0) {
            intent = MessagingContactsActivity.getDefaultIntent(this)
        } else if (service.isMessagesFromMultipleSender(messages)) {
            intent = MessagingContactsActivity.getDefaultIntent(this)
        } else {
            // In the single-sender case, the first message identifies who to chat with.
            val message = CollectionUtil.getFirst(messages)!!
            val userId = message.fromId
            val name: String?
            if (userId != null) {
                name = contactService?.getUserName(userId)
            } else {
                name = null
            }
            // isBlank is true for null, so a missing fromId or a missing or blank name also falls
            // back to the contacts screen.
            if (StringUtils.isBlank(name)) {
                intent = MessagingContactsActivity.getDefaultIntent(context)
            } else {
                intent = MessagingChatActivity.getIntent(this, userId!!, name!!, null)
            }
        }
        Logger.i(BaseActivity.TAG!!, "Page Navigation: " + title + " > Messaging")
        startActivity(intent)
    }
}

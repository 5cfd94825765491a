/*
 * Drives a task detail screen. It reads the task screen id from session preferences, loads the
 * task by its mobile id through a load use case, then fills the view with a header model, form
 * header links, missing-field markers, action buttons and menu options. Attachments go to a
 * TaskAttachmentPresenter built here, and remarks go to a RemarksPresenter assigned from outside.
 * The fields task, taskScreen and taskServiceType are shared by every step and are replaced by
 * each reload or action result. On home and on stop, the dirty and new task ids kept in the task
 * detail session decide whether the task is saved, deleted, or announced on the shared event bus.
 */
package com.cynovio.holmes.presentation.taskdetail

import android.content.Context
import android.text.TextUtils
import com.cynovio.holmes.commons.broadcast.event.EventBusFactory
import com.cynovio.holmes.commons.logs.Logger
import com.cynovio.holmes.commons.usecase.UseCase
import com.cynovio.holmes.commons.usecase.UseCaseCallback
import com.cynovio.holmes.commons.usecase.UseCaseHandler
import com.cynovio.holmes.commons.usecase.UseCaseRequest
import com.cynovio.holmes.commons.usecase.UseCaseResponse
import com.cynovio.holmes.commons.util.HttpUtil
import com.cynovio.holmes.commons.util.ManifestMetaDataGetter
import com.cynovio.holmes.data.source.RemoteConfigDataSource
import com.cynovio.holmes.data.source.SessionValuesDataSource
import com.cynovio.holmes.data.source.SettingsDataSource
import com.cynovio.holmes.data.source.TaskDetailSessionDataSource
import com.cynovio.holmes.data.source.TaskVideoTranscodeDataSource
import com.cynovio.holmes.domain.model.UserLocationModel
import com.cynovio.holmes.domain.usecase.form.ValidateFormFieldsUseCase
import com.cynovio.holmes.domain.usecase.task.ExecuteTaskActionUseCase
import com.cynovio.holmes.domain.usecase.task.GetAttachmentUseCase
import com.cynovio.holmes.domain.usecase.task.LoadTaskUseCase
import com.cynovio.holmes.domain.usecase.task.TaskDeleteUseCase
import com.cynovio.holmes.domain.usecase.task.UndoActionUseCase
import com.cynovio.holmes.domain.usecase.task.UpdateAttachmentMobileFileNameUseCase
import com.cynovio.holmes.model.Action
import com.cynovio.holmes.model.EventStatus
import com.cynovio.holmes.model.FieldType
import com.cynovio.holmes.model.TaskPriority
import com.cynovio.holmes.model.TaskValidationResult
import com.cynovio.holmes.model.repo.Address
import com.cynovio.holmes.model.repo.Form
import com.cynovio.holmes.model.repo.FormField
import com.cynovio.holmes.model.repo.ServiceType
import com.cynovio.holmes.model.repo.Task
import com.cynovio.holmes.model.repo.TaskAttachment
import com.cynovio.holmes.model.repo.TaskScreen
import com.cynovio.holmes.presentation.DownloadManager
import com.cynovio.holmes.presentation.NewTaskCreatedEvent
import com.cynovio.holmes.presentation.PermissionProvider
import com.cynovio.holmes.presentation.TaskChangedEvent
import com.cynovio.holmes.presentation.TaskSavedEvent
import com.cynovio.holmes.presentation.attach.IntentFileResultHandler
import com.cynovio.holmes.presentation.taskdetail.model.TaskDetailViewModel
import com.cynovio.holmes.service.ServiceTypeService
import com.cynovio.holmes.service.TaskScreenService
import com.cynovio.holmes.service.TaskService
import com.cynovio.holmes.service.TaskStatusService
import com.cynovio.holmes.util.DateTimeUtil
import com.cynovio.holmes.util.FormUtil
import com.cynovio.holmes.util.InjectionCore
import com.cynovio.holmes.validator.TaskValidator
import com.cynovio.holmes.widget.Field
import com.google.common.eventbus.EventBus

/**
 * The constructor parameters that are not declared as properties are only forwarded to the
 * TaskAttachmentPresenter created in init. The task update, validation and load use cases are not
 * injected here; init builds them from InjectionCore with the given context.
 */
class TaskDetailPresenter(
    private var mobileTaskId: Int,
    private val taskDetailView: TaskDetailContract.View,
    taskAttachmentView: TaskAttachmentContract.View,
    private val navigator: TaskDetailContract.Navigator,
    taskAttachmentNavigator: TaskAttachmentContract.Navigator,
    private val permission: TaskDetailContract.Permission,
    taskAttachmentPermission: TaskAttachmentContract.Permission,
    private val sessionPreferences: SessionValuesDataSource,
    private val serviceTypeService: ServiceTypeService,
    private val taskScreenService: TaskScreenService,
    private val taskService: TaskService,
    private val manifestMetaDataGetter: ManifestMetaDataGetter,
    private val permissionProvider: PermissionProvider,
    private val taskValidator: TaskValidator,
    private val settingsDataSource: SettingsDataSource,
    private val remoteConfigDataSource: RemoteConfigDataSource,
    intentFileResultHandlerView: IntentFileResultHandler.View,
    downloadManager: DownloadManager,
    private val useCaseHandler: UseCaseHandler,
    private val taskDetailSession: TaskDetailSessionDataSource,
    taskVideoTranscodeDataSource: TaskVideoTranscodeDataSource,
    context: Context,
    private val isFromNotificationList: Boolean,
    private val getAttachmentUseCase: GetAttachmentUseCase,
    private val updateAttachmentMobileFileNameUseCase: UpdateAttachmentMobileFileNameUseCase,
    private val taskDeleteUseCase: UseCase<UseCaseRequest<TaskDeleteUseCase.Request>, UseCaseResponse<TaskDeleteUseCase.Response>>,
    private val executeTaskActionUseCase: UseCase<UseCaseRequest<ExecuteTaskActionUseCase.Request>, UseCaseResponse<ExecuteTaskActionUseCase.Response>>,
    private val undoActionUseCase: UseCase<UseCaseRequest<UndoActionUseCase.Request>, UseCaseResponse<Void>>,
    private val addAttachmentUseCase: UseCase<UseCaseRequest<TaskAttachment>, UseCaseResponse<TaskAttachment>>,
    private val getAllAttachmentByTaskIdUseCase: UseCase<UseCaseRequest<Int>, UseCaseResponse<List<TaskAttachment>>>
) : TaskDetailContract.Presenter {
    // Assigned in init before anything else. It then receives the loaded screen, the task and the
    // service type as each becomes available.
    override var taskAttachmentPresenter: TaskAttachmentContract.Presenter
    // start writes its taskScreen before any loading happens, so this must be assigned before
    // start runs, or an UninitializedPropertyAccessException is thrown.
    lateinit var remarksPresenter: RemarksPresenter
    // Written only through setTaskServiceType, which keeps the attachment presenter's copy
    // identical.
    private var taskServiceType: ServiceType? = null
    private var initialServiceType: String? = null
    private var taskScreen: TaskScreen? = null
    // Cached status lookup, used by loadTaskToView to turn the task's status label into a status
    // object.
    private val taskStatusService: TaskStatusService = TaskStatusService().useCache()
    // Set to FORM_DETAIL_SCREEN by onHeaderClicked. onStart compares against it before clearing
    // the session's dirty and new task ids.
    private var previousScreen: String? = null
    // Reset by start. It is set when onStart finds this task is the session's last dirty task, or
    // when the home button triggers a save. stop shows the auto-save message only while it is
    // true.
    private var showAutoSaveMessage: Boolean = false
    // Set after a successful delete or an online-only action. Once set, stop no longer saves the
    // task and posts TaskChangedEvent instead.
    private var isTaskDeletedOrSubmitted: Boolean = false
    // Set when a form header is clicked. It tells onStart to reload the task, because the forms
    // screen may have changed the stored copy.
    private var hasNavigateFormDetail: Boolean = false
    private var task: Task? = null
    // Set after any action succeeds, so that stop posts TaskChangedEvent even when the task was
    // not deleted or submitted.
    private var isActionPerformed: Boolean = false
    private val eventBus: EventBus
    private val taskUpdateUseCase: UseCase<UseCaseRequest<Task>, UseCaseResponse<Task>>
    private val validateFormFieldUseCase: UseCase<UseCaseRequest<ValidateFormFieldsUseCase.Request>, UseCaseResponse<TaskValidationResult>>
    private val loadTaskUseCase: UseCase<UseCaseRequest<LoadTaskUseCase.Request>, UseCaseResponse<LoadTaskUseCase.Response>>

    init {
        taskAttachmentPresenter = TaskAttachmentPresenter(
            intentFileResultHandlerView, taskAttachmentPermission,
            taskAttachmentView, taskAttachmentNavigator,
            taskService, taskVideoTranscodeDataSource,
            downloadManager, settingsDataSource, sessionPreferences,
            taskDetailSession, remoteConfigDataSource,
            permissionProvider, context, useCaseHandler,
            getAttachmentUseCase, addAttachmentUseCase, getAllAttachmentByTaskIdUseCase
        )
        eventBus = EventBusFactory.getInstance().eventBus
        // From here on, the view can call back into this presenter.
        taskDetailView.presenter = this
        taskUpdateUseCase = InjectionCore.provideTaskUpdateUseCase(context)
        validateFormFieldUseCase = InjectionCore.provideValidateFormFieldsUseCase(context)
        loadTaskUseCase = InjectionCore.provideLoadTaskUseCase(context)
    }

    // Keeps this presenter and the attachment presenter pointing at the same service type.
    private fun setTaskServiceType(value: ServiceType?) {
        taskServiceType = value
        taskAttachmentPresenter.taskServiceType = value
    }

    // False when the screen is not loaded, because a null isCreated does not equal true.
    private val isApplication: Boolean
        get() = taskScreen?.isCreated == true

    private val isTaskEditable: Boolean
        get() = taskService.isTaskEditable(task, taskScreen)

    // A task without a server id is treated as created on the device. This is also true before any
    // task is loaded, since task?.id is null then.
    private val isCreatedInMobile: Boolean
        get() = task?.id == null

    private val isTaskLoaded: Boolean
        get() = task != null

    // Resets the return-from-forms flags and loads the screen synchronously. The task itself is
    // loaded asynchronously. If the response carries no task, nothing at all happens: no error is
    // shown and no navigation occurs.
    override fun start() {
        hasNavigateFormDetail = false
        showAutoSaveMessage = false
        loadTaskScreen()
        // The screen stays null when the session has no screen id or the lookup finds nothing. The
        // user is then sent home.
        if (taskScreen == null) {
            Logger.e(TAG, "Task screen is null.")
            taskDetailView.showInvalidParamsErrorMessage()
            navigator.showHomeScreen()
            return
        }
        remarksPresenter.taskScreen = taskScreen!!
        val request = LoadTaskUseCase.Request()
        request.mobileTaskId = mobileTaskId
        useCaseHandler.execute(loadTaskUseCase, UseCaseRequest(request), object :
            UseCaseCallback<UseCaseResponse<LoadTaskUseCase.Response>> {
            override fun onSuccess(response: UseCaseResponse<LoadTaskUseCase.Response>?) {
                response?.responseValue?.task?.let {
                    task = it
                    remarksPresenter.task = task
                    taskAttachmentPresenter.onTaskLoaded(it)
                    // The device location is attached only when the task has none yet. Later loads
                    // keep whatever location was captured first.
                    if (it.capturedMobileLocation == null) {
                        doAttachLatLong()
                    }
                    // Order matters here. loadTaskToView throws when the service type is null, and
                    // createOptionsMenu needs the service type to decide on attachment buttons, so
                    // the service type must be loaded before both.
                    loadTaskServiceType()
                    init()
                    createOptionsMenu()
                }
            }
            override fun onFailure(error: Exception) {
                // In this callback, task still holds the value it had before the call, which is
                // null on the first load.
                Logger.e(TAG, "Unable to load task " + task?.toLogString() + " " + error.message)
                taskDetailView.showTaskDoesNotExistErrorMessage()
                navigator.showHomeScreen()
            }
        })
    }

    // A TaskLoadingException only skips the header model and shows an error. Rendering of forms
    // and attachments still runs.
    private fun init() {
        try {
            loadTaskToView()
        } catch (e: TaskLoadingException) {
            Logger.w(TAG, "load task to view failed", e)
            taskDetailView.showInvalidParamsErrorMessage()
        }
        renderScreen()
        taskAttachmentPresenter.showAttachments()
    }

    // Archived tasks are never reloaded. Otherwise the task is reloaded only after returning from
    // the forms screen.
    override fun onStart() {
        task?.let {
            if (it.isArchive) {
                return
            }
        }

        if (hasNavigateFormDetail) {
            // Example: lastDirtyTaskId 42 and task mobileTaskId 42 turns the message on, so the
            // next stop that saves will show it.
            showAutoSaveMessage = task?.mobileTaskId == taskDetailSession.lastDirtyTaskId
            // The session ids are cleared only when the last screen was not form details. Keeping
            // them lets stop and onHomeClicked still treat the task as dirty or new.
            if (FORM_DETAIL_SCREEN != previousScreen) {
                taskDetailSession.clearLastDirtyTaskId()
                taskDetailSession.clearLastNewTaskId()
            }
            val request = LoadTaskUseCase.Request()
            request.mobileTaskId = mobileTaskId
            useCaseHandler.execute(loadTaskUseCase, UseCaseRequest(request), object :
                UseCaseCallback<UseCaseResponse<LoadTaskUseCase.Response>> {
                // Unlike start, this reload keeps the existing service type, captured location and
                // menu, and only re-renders. hasNavigateFormDetail is not reset here, so every
                // later onStart reloads again until start runs.
                override fun onSuccess(response: UseCaseResponse<LoadTaskUseCase.Response>?) {
                    response?.responseValue?.task?.let {
                        taskAttachmentPresenter.onTaskLoaded(it)
                        remarksPresenter.task = it
                        task = it
                        init()
                    } ?: Logger.e(TAG, "No task loaded.")
                }

                override fun onFailure(error: Exception) {
                    Logger.e(
                        TAG, "Unable to load task " + task?.toLogString() + " " +
                                error.message
                    )
                    taskDetailView.showTaskDoesNotExistErrorMessage()
                    navigator.showHomeScreen()
                }
            })
        }
    }

    // Archived tasks are skipped entirely. A save happens only when the task is not deleted or
    // submitted, is editable, and is the session's last dirty task.
    override fun stop() {
        task?.let {
            if (it.isArchive) {
                return
            }
        }
        // Both flags come from comparing the session's stored ids with this presenter's
        // mobileTaskId. Example: stored dirty id 42, new id 42 and mobileTaskId 42 gives isDirty
        // true and isNew true.
        val isDirty = taskDetailSession.lastDirtyTaskId == mobileTaskId
        val isNew = taskDetailSession.lastNewTaskId == mobileTaskId

        if (isTaskDeletedOrSubmitted || !isTaskEditable || !isDirty) {
            // NOOP
        } else {
            // The save is dispatched, and then the update intent service is invoked for the same
            // mobile id. That call needs a loaded screen with a non-null url.
            saveTaskNoRecurse()
            if (showAutoSaveMessage && task != null) {
                taskDetailView.showAutoSaveMessage(task!!.taskNumber)
            }
            task?.let {
                navigator.invokeTaskUpdateIntentService(
                    it.mobileTaskId,
                    taskScreen!!.url!!,
                    taskScreen!!.taskType
                )
            }
        }
        if (isTaskDeletedOrSubmitted || isActionPerformed) {
            eventBus.post(TaskChangedEvent())
        }
        // Announces a task newly created on the device only once it has been edited and was not
        // deleted or submitted.
        if (isNew && isDirty &&
            task != null &&
            !isTaskDeletedOrSubmitted) {
            eventBus.post(NewTaskCreatedEvent(task!!))
        }
    }

    // Records the navigation so that onStart reloads the task on return. The forms screen is
    // editable only when the task is not archived and the task service allows editing. The view's
    // header-clicked flag is cleared even when no task is loaded.
    override fun onHeaderClicked(formFieldMobileId: Int, formHeaderLabel: String) {
        previousScreen = FORM_DETAIL_SCREEN
        hasNavigateFormDetail = true
        task?.let {
            val formEditable = !it.isArchive && taskService.isFormEditable(it, taskScreen)
            navigator.showFormsScreen(it.mobileTaskId, formEditable, formFieldMobileId,
                formHeaderLabel, it.taskNumber)
        }
        taskDetailView.setIsHeaderClicked(false)
    }

    override fun setInitialServiceType(serviceTypeId: String) {
        initialServiceType = serviceTypeId
    }

    // Re-rendering recomputes the dummy headers and the missing-field markers on the form headers.
    override fun onFormFieldUpdate() {
        renderScreen()
    }

    // The attachment id is the one the session stored for the last download. The downloaded path
    // becomes its mobile file name, and the attachment list is refreshed with the attachment the
    // use case returns.
    override fun onVideoAttachmentDownload(path: String) {
        val request = UpdateAttachmentMobileFileNameUseCase.Request()
        request.attachmentId = taskDetailSession.lastDownloadedAttachmentId
        request.setMobileFileName(path)
        useCaseHandler.execute(
            updateAttachmentMobileFileNameUseCase,
            UseCaseRequest(request),
            object : UseCaseCallback<UseCaseResponse<TaskAttachment>> {
                override fun onSuccess(response: UseCaseResponse<TaskAttachment>?) {
                    val responseValue = response?.responseValue
                    taskAttachmentPresenter.reloadAttachments(responseValue!!)
                }

                override fun onFailure(error: Exception) {
                    Logger.e(
                        TAG,
                        "Updating of Task Attachment Mobile File Name failed " + error.message,
                        error
                    )
                }
            })
    }

    // Does nothing until a task is loaded. A task that is dirty but not new is saved with the
    // auto-save message. A task that is new but untouched is deleted. When both or neither flag
    // holds, nothing is done before going back.
    override fun onHomeClicked() {
        if (!isTaskLoaded) {
            return
        }
        val isNew = taskDetailSession.lastNewTaskId == mobileTaskId
        val isDirty = taskDetailSession.lastDirtyTaskId == mobileTaskId

        if (isDirty && !isNew) {
            saveTaskWithAttachments()
        } else if (isNew && !isDirty) {
            deleteTask()
        }

        navigator.showPreviousScreen()
    }

    // Setting the flag first means the auto-save message check in stop is satisfied when the task
    // is saved from there.
    private fun saveTaskWithAttachments() {
        showAutoSaveMessage = true
        saveTaskNoRecurse()
    }

    // Runs only once a task is loaded. Action buttons are reset, then re-added. Attachment buttons
    // need a loaded service type with scan and attachments enabled and an editable task. The
    // remarks button follows the showRemarks manifest value, which defaults to true. The cancel
    // button appears only for editable application tasks that did not come from the web.
    override fun createOptionsMenu() {
        task?.let { task ->
            taskDetailView.resetActions()
            showHideActionButtons()
            val showAttachment = taskServiceType?.let {
                it.scanAndAttachmentsEnabled == true &&
                        taskService.isTaskEditable(task, taskScreen)
            } ?: false
            taskDetailView.showHideAttachmentButtons(showAttachment)
            val showRemarksMetaData = manifestMetaDataGetter.getApplicationMetaData(
                METADATA_SHOW_REMARKS, true
            )
            taskDetailView.showRemarksButton(showRemarksMetaData!!)
            var cancellable = false
            task?.let {
                if (!it.isFromWeb && isApplication && isTaskEditable) {
                    cancellable = true
                }
            }
            taskDetailView.showCancelApplicationBtn(cancellable)
        }
    }

    // The header index is not used.
    override fun formSectionSelected(headerIndex: Int) {
        navigator.showFormDetail()
    }

    // Location is captured before validation whenever the matched action requires geolocation.
    // When the task's status is editable, form fields are validated first and the result picks the
    // next step. Otherwise the action runs directly.
    override fun attemptAction(actionLabel: String) {
        val actionByLabel: Action? = taskScreen?.getActionByLabel(actionLabel)?.also {
            if (it.isCaptureGeolocation) {
                doAttachLatLong()
            }
        }

        if (taskService.isTaskEditable(task?.taskStatus, taskScreen) && task != null) {
            val validateFormFieldsUseCaseRequest =
                ValidateFormFieldsUseCase.Request.newInstance(task!!)
            useCaseHandler.execute(validateFormFieldUseCase,
                UseCaseRequest(validateFormFieldsUseCaseRequest),
                object : UseCaseCallback<UseCaseResponse<TaskValidationResult>> {
                    override fun onSuccess(response: UseCaseResponse<TaskValidationResult>?) {
                        response?.let {
                            val taskValidationResult: TaskValidationResult = it.responseValue
                            // Requires the label to match an action on the current screen.
                            val action = actionByLabel!!
                            val label = action.label
                            showActionResultMessage(taskValidationResult, label, action)
                            Logger.d(TAG, "Validating required fields for action = $label")
                        }
                    }

                    override fun onFailure(error: java.lang.Exception) {}
                }
            )
        } else {
            handleTaskAction(actionByLabel)
        }
    }

    // Runs the action with no validation. It is used once validation has passed or the user has
    // confirmed.
    override fun handleAction(actionLabel: String) {
        handleTaskAction(taskScreen?.getActionByLabel(actionLabel))
    }

    override fun onRemarksClicked() {
        navigator.showRemarksScreen()
    }

    override fun onCancelApplicationClicked() {
        taskDetailView.showCancelApplicationDialog()
    }

    override fun cancelTask() {
        deleteTask()
    }

    override fun returnToTaskList() {
        navigator.showTaskListScreen()
    }

    override fun startTaskUpload() {
        navigator.invokeTaskUploadService()
    }

    // The undo use case takes a list, so the single task is wrapped in one. The menu is rebuilt
    // only on success.
    override fun handleUndoAction(task: Task) {
        val request = UndoActionUseCase.Request()
        val list = ArrayList<Task>()
        list.add(task)
        request.setTask(list)

        useCaseHandler.execute(undoActionUseCase, UseCaseRequest(request),
            object : UseCaseCallback<UseCaseResponse<Void>> {
                override fun onSuccess(response: UseCaseResponse<Void>?) {
                    taskDetailView.reloadMenu()
                }

                override fun onFailure(error: java.lang.Exception) {
                    Logger.e(TAG, "Error encountered while trying to undo task action.", error)
                }
            })
    }

    // Sends the user back to the notification list when the screen was opened from there.
    override fun showHomeScreen() {
        if (isFromNotificationList) {
            navigator.showNotificationScreen()
        } else {
            navigator.showHomeScreen()
        }
    }

    // Needs an action, a task and a screen. Network availability is read at call time and passed
    // along with them.
    private fun handleTaskAction(action: Action?) {
        if (action != null && task != null && taskScreen != null) {
            val request = ExecuteTaskActionUseCase.Request(
                action,
                taskScreen!!, HttpUtil.isNetworkAvailable(), task = task
            )

            useCaseHandler.execute(executeTaskActionUseCase, UseCaseRequest(request),
                object : UseCaseCallback<UseCaseResponse<ExecuteTaskActionUseCase.Response>> {
                    override fun onSuccess(response: UseCaseResponse<ExecuteTaskActionUseCase.Response>?) {
                        // The task returned by the use case replaces the current one. All later
                        // steps in this callback read the new task.
                        response?.responseValue?.task?.let {
                            task = it
                            Logger.d(
                                TAG,
                                "Task update performed. Action = " + action.label +
                                        ", Task Screen = " + taskScreen!!.title
                            )
                            isActionPerformed = true
                            updateAgentLocationOnChangeTaskStatus(action.label)
                            // An online-only action marks the task as submitted, so stop will not
                            // save it again. The user is offered an undo.
                            if (action.isOnlineOnly && task != null) {
                                isTaskDeletedOrSubmitted = true

                                if (!sessionPreferences.isLoggedInOnline) {
                                    taskDetailView.showOnlineActionSuccessMessage()
                                }
                                taskDetailView.showUndoMessage(action.label!!, task!!)
                            } else {
                                // Offline actions queue an upload, rebuild the menu and re-render
                                // from the updated task before the success message and sound.
                                startTaskUpload()
                                taskDetailView.reloadMenu()
                                init()
                                if (task != null) {
                                    val taskSuccessMessage =
                                        taskService.buildTaskActionSuccessMessage(
                                            action.label!!,
                                            listOf(task!!)
                                        )
                                    taskDetailView.showOfflineActionSuccessMessage(
                                        taskSuccessMessage
                                    )
                                    taskDetailView.playSuccessNotificationSound()
                                }
                            }
                        }
                    }

                    override fun onFailure(error: java.lang.Exception) {
                        Logger.e(
                            TAG,
                            "Error performing action. Cause: $error"
                        )
                    }
                }
            )
        } else {
            Logger.e(
                TAG,
                "Error performing action. Action, task, or task screen is missing."
            )
        }
    }

    // The settings list names which activities report location. Start is checked before Submit and
    // returns at once, so at most one update is sent. Example: with both enabled and a label
    // containing both action values, only Start is sent. The label must be non-null whenever one
    // of the activities is enabled.
    private fun updateAgentLocationOnChangeTaskStatus(action: String?) {
        val activities = settingsDataSource.geolocationByActivity
        if (activities.contains(EventStatus.Start.settingsValue)) {
            if (action!!
                    .contains(EventStatus.Start.actionValue)
            ) {
                updateAgentLocation(EventStatus.Start)
                return
            }
        }
        if (activities.contains(EventStatus.Submit.settingsValue)) {
            if (action!!
                    .contains(EventStatus.Submit.actionValue)
            ) {
                updateAgentLocation(EventStatus.Submit)
                return
            }
        }
    }

    // Builds a location model for the current task and runs it through a separately provided
    // handler, with no callback.
    private fun updateAgentLocation(eventStatus: EventStatus) {
        task?.let {
            val userLocationModel = UserLocationModel(eventStatus)
            userLocationModel.addTask(it)

            InjectionCore.provideUseCaseHandler().execute(
                InjectionCore.provideUpdateUserLocationUseCase(),
                UseCaseRequest(
                    userLocationModel
                )
            )
        }
    }

    // Requires both a loaded task and a non-null service type id.
    private fun loadTaskServiceType() {
        setTaskServiceType(serviceTypeService.getServiceTypeById(task!!.serviceTypeId!!))
    }

    // With an empty session id, the previous taskScreen is kept, which is null on the first start.
    // The attachment presenter is told about the screen only when a lookup happens.
    private fun loadTaskScreen(): TaskScreen? {
        if (!TextUtils.isEmpty(sessionPreferences.taskScreenId)) {
            taskScreen = taskScreenService.findById(sessionPreferences.taskScreenId!!)
            taskAttachmentPresenter.onTaskScreenLoaded(taskScreen)
        }
        return taskScreen
    }

    // Uses the session's location only if it is no older than the remote-configured maximum age.
    // Otherwise the task keeps its current value. This changes the in-memory task only, and takes
    // effect when the task is next saved.
    private fun doAttachLatLong(){
        val currentLocation = sessionPreferences.getCurrentLocation(
            remoteConfigDataSource.locationMaxAgeInMillis
        )
        if (currentLocation != null) {
            task?.let {
                it.capturedMobileLocation =
                    Address(currentLocation.latitude, currentLocation.longitude)
            }
        }
    }

    private fun renderScreen() {
        taskDetailView.showTaskInfoHeader()
        // The created date is shown only for tasks created on the device, formatted for the web
        // UI.
        if (isCreatedInMobile) {
            val taskcreatedDate = task?.dateCreated?.let { DateTimeUtil.toWebUiDateFormat(it) }
            taskcreatedDate?.let {
                taskDetailView.showDateCreatedContainer(it)
            }
        }
        // Dummy headers must exist before the missing-field check, because missing flags are set
        // only on HEADER1 fields.
        createDummyHeader1()
        checkMissingFields()
        task?.forms?.let {
            taskDetailView.showHeaderLinks(it)
        }
    }

    // Each missing piece of data throws a TaskLoadingException, which init catches. The priority
    // is high only when it equals HighPriority's int value. A task counts as scheduled when it has
    // any dispatch date. A navigation address is set only when the task reports a navigable
    // dispatch address.
    @Throws(TaskLoadingException::class)
    private fun loadTaskToView() {
        if (task == null) {
            throw TaskLoadingException("task is null")
        }

        val serviceType = taskServiceType
        if (serviceType == null || serviceType.name == null) {
            throw TaskLoadingException("service type is null")
        }

        val displayText = task!!.displayText
        if (displayText == null) {
            throw TaskLoadingException("displayText is null")
        }

        val taskStatus = taskStatusService.findByLabel(task!!.taskStatus)
        if (taskStatus == null) {
            throw TaskLoadingException("taskStatus label could not be found")
        }

        val builder = TaskDetailViewModel.Builder()
            .setTaskNumber(task!!.taskNumber)
            .setDisplayText(displayText)
            .setIsHighPriority(TaskPriority.HighPriority.intValue == task!!.priority)
            .setIsScheduled(task?.dispatchDate != null)
            .setServiceType(serviceType.name!!)
            .setTaskStatus(taskStatus)
        task?.executeForNavigableDispatchAddress { dispatchAddress: Address ->
            builder.setNavigationAddress(
                dispatchAddress
            )
        }

        taskDetailView.setTask(builder.build())
    }

    // Archived tasks get no buttons. Only actions whose statusFilter contains the task's status
    // are shown. The last argument is true when at most one action passes. Example: three actions
    // with one matching gives one button with true. This is called only from createOptionsMenu,
    // where the task is loaded.
    private fun showHideActionButtons() {
        if (taskScreen != null && (task == null || !task!!.isArchive)) {
            val filteredActionList = taskScreen!!.actions?.filter { action ->
                action.statusFilter!!.contains(task!!.taskStatus)
            }
            filteredActionList?.forEach { action ->
                taskDetailView.addActionButton(
                    action.label!!,
                    action.androidIcon,
                    action.isOnlineOnly,
                    filteredActionList.size <= 1
                )
            }
        }
    }

    // Saves the current task asynchronously and posts TaskSavedEvent on success. Failures are only
    // logged. Nothing happens without a task.
    private fun saveTaskNoRecurse() {
        task?.let {
            Logger.d(TAG, "Saving task..")
            useCaseHandler.execute(taskUpdateUseCase, UseCaseRequest(task!!),
                object : UseCaseCallback<UseCaseResponse<Task>> {
                    override fun onSuccess(response: UseCaseResponse<Task>?) {
                        Logger.d(TAG, "Saved task: " + task?.toLogString())
                        eventBus.post(TaskSavedEvent())
                    }

                    override fun onFailure(error: java.lang.Exception) {
                        Logger.e(
                            TAG,
                            "Unable to save task: " + task?.toLogString(),
                            error
                        )
                    }
                })
        }
    }

    // Every form whose first element is not a HEADER1 gets a HEADER1 placed at the front, labelled
    // with the form title. The header gets a generated id only when the form already had fields.
    // The lists are copied and then reassigned to the task.
    private fun createDummyHeader1() {
        val formFieldList = ArrayList(task?.forms)
        for (form in formFieldList) {
            if (form.isFirstElementNotHeader1) {
                val dummyHeader = FormField()
                dummyHeader.type = FieldType.HEADER1.intValue
                dummyHeader.label = form.title
                val existingFields = form.fields
                if (existingFields != null && !existingFields.isEmpty()) {
                    dummyHeader.mobileFieldId = FormUtil.generateDummyHeaderId(
                        form,
                        form.title
                    )
                }
                val fieldList = ArrayList<FormField>(form.fields!!)
                fieldList.add(0, dummyHeader)
                form.fields = fieldList
            }
        }
        task?.forms = formFieldList
    }

    // Walks each form's fields in order. Each HEADER1 becomes the current header and its flag is
    // cleared. Any later missing or erroring field marks that header. Example: [H1 A, ok, missing,
    // H1 B, ok] leaves A marked and B unmarked. Fields before the first header mark nothing.
    private fun checkMissingFields() {
        if (taskScreen == null || task?.forms == null) {
            return
        }
        val forms: ArrayList<Form> = ArrayList(task!!.forms!!)
        for (form in forms) {
            var header: Field? = null
            for (field in form.fields!!) {
                if (FieldType.HEADER1.intValue == field!!.type) {
                    header = field
                    header.isFieldMissing = false
                } else if ((isFieldMissing(field) || field.hasError()) && header != null) {
                    header.isFieldMissing = true
                }
            }
        }
    }

    // A field is missing only when its type is editable, it is not disabled for the screen url,
    // and it is empty while required for that url.
    private fun isFieldMissing(field: FormField): Boolean {
        return if (FieldType.isEditable(field.type) &&
            !field.isDisabled(taskScreen!!.url!!) &&
            field.isEmptyAndRequired(taskScreen!!.url!!)
        ) {
            true
        } else {
            false
        }
    }

    // Because && binds before ||, the error branch runs when errors exist on a mandatory-check
    // action, or when any task is not allowed to be submitted. Example: errors on a non-mandatory
    // action with nothing disallowed falls through to the missing-fields confirmation. Tasks ready
    // for submission skip both messages and run the action.
    private fun showActionResultMessage(
        taskValidationResult: TaskValidationResult,
        actionLabel: String?,
        action: Action
    ) {
        if (taskValidationResult.hasTasksForSubmission()) {
            handleAction(actionLabel!!)
        } else if (taskValidationResult.hasTasksWithErrors() &&
            action.isMandatoryCheck || taskValidationResult.hasTasksNotAllowedToBeSubmitted()
        ) {
            val message = taskValidator.buildErrorNotificationMessage(taskValidationResult)
            taskDetailView.showActionErrorMessage(actionLabel!!, message)
        } else {
            val message = taskValidator.buildMissingFieldsConfirmationMessage(taskValidationResult)
            taskDetailView.showActionConfirmationMessage(actionLabel!!, message)
        }
    }

    // Called when an untouched new task is left via home, and from cancelTask. Success sets the
    // deleted flag, so stop skips saving and posts TaskChangedEvent.
    private fun deleteTask() {
        task?.let {
            val request = TaskDeleteUseCase.Request.newInstance(it)
            useCaseHandler.execute(taskDeleteUseCase, UseCaseRequest(request),
                object : UseCaseCallback<UseCaseResponse<TaskDeleteUseCase.Response>> {
                    override fun onSuccess(response: UseCaseResponse<TaskDeleteUseCase.Response>?) {
                        Logger.i(TAG, "No changes made. Auto-created task was deleted.")
                        isTaskDeletedOrSubmitted = true
                    }

                    override fun onFailure(error: java.lang.Exception) {
                        Logger.e(TAG, "Failed to delete auto-created task.", error)
                    }
                })
        }
    }

    // METADATA_SHOW_REMARKS is the manifest meta-data key for the remarks button.
    // FORM_DETAIL_SCREEN is the value previousScreen takes after a header click.
    companion object {
        val TAG = "TaskDetailPresenter"
        val METADATA_SHOW_REMARKS = "showRemarks"
        val FORM_DETAIL_SCREEN = "formDetails"
    }
}

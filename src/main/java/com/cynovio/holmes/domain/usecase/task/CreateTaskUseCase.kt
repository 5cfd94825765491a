/*
 * Creates a new task from a task screen and a service type, and saves it through the task data
 * source. The work runs as a chain of callbacks: the task screen is loaded, then the service type,
 * then each of its templates is mapped into a form, and then the finished task is validated and
 * saved. Every step's failure goes to useCaseCallback, and the saved task is returned in a
 * Response. The mapping helpers share the Task being built and the forms list of the current
 * template load.
 */
package com.cynovio.holmes.domain.usecase.task

import com.cynovio.holmes.commons.data.source.LoadDataCallback
import com.cynovio.holmes.commons.logs.DurationCalculator
import com.cynovio.holmes.commons.logs.Logger
import com.cynovio.holmes.commons.usecase.UseCase
import com.cynovio.holmes.commons.usecase.UseCaseRequest
import com.cynovio.holmes.commons.usecase.UseCaseResponse
import com.cynovio.holmes.data.source.RemoteConfigDataSource
import com.cynovio.holmes.data.source.ServiceTypeDataSource
import com.cynovio.holmes.data.source.SessionValuesDataSource
import com.cynovio.holmes.data.source.TaskDataSource
import com.cynovio.holmes.data.source.TaskDetailSessionDataSource
import com.cynovio.holmes.data.source.TaskScreenDataSource
import com.cynovio.holmes.data.source.TemplateDataSource
import com.cynovio.holmes.model.Option
import com.cynovio.holmes.model.TaskPriority
import com.cynovio.holmes.model.repo.Address
import com.cynovio.holmes.model.repo.Form
import com.cynovio.holmes.model.repo.FormField
import com.cynovio.holmes.model.repo.ServiceType
import com.cynovio.holmes.model.repo.ServiceTypeTemplateInfo
import com.cynovio.holmes.model.repo.Task
import com.cynovio.holmes.model.repo.TaskScreen
import com.cynovio.holmes.model.repo.Template
import com.cynovio.holmes.model.repo.TemplateField
import com.cynovio.holmes.presentation.FormComparator
import com.cynovio.holmes.util.DateTimeUtil
import com.cynovio.holmes.validator.TaskValidator
import java.util.Calendar
import java.util.Collections
import java.util.Date

/**
 * Creates a task for a service type.
 * 1. Load the task screen
 * 2. Load the location of where the task was created
 * 3. Load the forms for the selected [ServiceType] in [Request.serviceTypeId]
 * 4. Map the forms, and mapped each field based on the screen
 * 5. Save the task to db
 */
class CreateTaskUseCase(
    private val sessionDataSource: SessionValuesDataSource,
    private val remoteConfigDataSource: RemoteConfigDataSource,
    private val taskDataSource: TaskDataSource,
    private val serviceTypeDataSource: ServiceTypeDataSource,
    private val templateDataSource: TemplateDataSource,
    private val taskScreenDataSource: TaskScreenDataSource,
    private val taskDetailSessionDataSource: TaskDetailSessionDataSource,
    val taskValidator: TaskValidator
) : UseCase<UseCaseRequest<CreateTaskUseCase.Request>, UseCaseResponse<CreateTaskUseCase.Response>>() {

    /**
     * Creates a task for the supplied service type id.
     */
    override fun executeUseCase(requestValues: UseCaseRequest<Request>) {
        // Started before the task screen lookup, so the logged time covers everything up to the
        // return of createTask.
        val t0 = DurationCalculator().start()
        val taskScreenId = requestValues.requestValue.taskScreen
        val serviceTypeId = requestValues.requestValue.serviceTypeId
        taskScreenDataSource.findById(taskScreenId, object : LoadDataCallback<TaskScreen> {
            override fun onSuccess(data: TaskScreen?) {
                // A null screen and a screen with a null or empty created list are both treated as
                // not found, so createTask can always read created[0].
                if (data?.created.isNullOrEmpty()) {
                    useCaseCallback?.onFailure(Exception("Unable to create task. Task screen with id $taskScreenId not found."))
                } else {
                    // The non-null assertion holds because the check above has ruled out a null
                    // screen.
                    createTask(data!!, serviceTypeId)
                    Logger.d(
                        "PerformanceLogger",
                        "${TAG}.executeUseCase() Completed in: ${t0.end().formattedTime}"
                    )
                }
            }

            override fun onFailure(e: Exception) {
                useCaseCallback?.onFailure(e)
            }
        })
    }

    /**
     * Fills in the fields that need no lookup first, then loads the service type, then calls
     * loadForms. Only after the forms are set does it build the display text, validate the task
     * and save it.
     */
    private fun createTask(taskScreen: TaskScreen, serviceTypeId: String) {
        val task = Task()
        task.updateDateCreated(Date())
        task.priority = TaskPriority.NormalPriority.intValue
        task.remarks = listOf()
        // The new task takes the first status from the screen's created list, which executeUseCase
        // has already checked is not empty.
        task.taskStatus = taskScreen.created!![0]
        task.syncStatus = Task.SyncStatus.OnHold

        // The location is optional. When the session has no location within the configured maximum
        // age, the captured mobile location stays unset.
        val cachedMobileLocation = sessionDataSource.getCurrentLocation(remoteConfigDataSource.locationMaxAgeInMillis)
        cachedMobileLocation?.let {
            task.capturedMobileLocation = Address(it.latitude, it.longitude)
        }
        serviceTypeDataSource.findById(serviceTypeId, object : LoadDataCallback<ServiceType> {
            override fun onSuccess(data: ServiceType?) {
                if (data != null) {
                    val serviceType: ServiceType = data
                    task.serviceTypeId = serviceTypeId
                    task.lastModifiedDate = DateTimeUtil.toWebUiDateFormat(Date())
                    // The task number joins the service type name and the task's creation
                    // identifier with a hyphen. It is built after updateDateCreated has run at the
                    // top of this method.
                    task.taskNumber = "${data.name}-${task.dateCreatedIdentifier}"
                    loadForms(taskScreen, task, data, object : LoadDataCallback<Task> {
                        override fun onSuccess(data: Task?) {
                            data?.let {
                                // The display text is built here, after the forms are attached, so
                                // the builder sees the complete task.
                                task.displayText =
                                    DisplayTextBuilder(task, serviceType).build()
                                        .toString()
                                // Validation runs only when the screen has a url. Without one,
                                // isValid keeps whatever value the new Task had.
                                taskScreen.url?.let { url ->
                                    val taskValidationResult = taskValidator.validate(
                                        taskScreen.taskType,
                                        url,
                                        listOf(task)
                                    )
                                    // The task is marked valid only when the validator reports no
                                    // missing form fields.
                                    task.isValid = taskValidationResult.missingFormFields.isEmpty()
                                }
                                saveTaskToDb(it)
                            }
                        }

                        override fun onFailure(e: Exception) {
                            useCaseCallback?.onFailure(e)
                        }
                    })
                } else {
                    // A missing service type ends creation here. No forms are loaded and nothing
                    // is saved.
                    useCaseCallback?.onFailure(
                        Exception(
                            "Unable to set forms for task ${task.toLogString()}. " +
                                    "Task creation failed."
                        )
                    )
                }
            }

            override fun onFailure(e: Exception) {
                useCaseCallback?.onFailure(e)
            }

        })
    }

    /**
     * Handles the result of the database create. On success it reports the stored task to the use
     * case caller. On failure it wraps the cause in a more general message.
     */
    inner class CreateCallback : LoadDataCallback<Task> {
        override fun onSuccess(data: Task?) {
            if (data != null) {
                // Puts the saved task's forms into a new ArrayList before the task is handed back
                // in the response.
                data.forms = ArrayList(data.forms)
                // Records the id of the new task in the task detail session, so later screens can
                // tell which task was created last.
                taskDetailSessionDataSource.lastNewTaskId = data.mobileTaskId
                val response = Response(data)
                Logger.i(TAG, "Created task ${data.toLogString()}")
                useCaseCallback?.onSuccess(UseCaseResponse(response))
            } else {
                // The create call reported success but gave no task, so the caller still gets a
                // failure.
                useCaseCallback?.onFailure(Exception("Cannot create or find task"))
            }
        }

        override fun onFailure(e: Exception) {
            useCaseCallback?.onFailure(Exception("Error occurred while creating or loading task", e))
        }
    }

    internal fun saveTaskToDb(task: Task) {
        taskDataSource.createTask(task, CreateCallback())
    }

    /**
     * Loads the templates of the [serviceType], maps each of them to a [Form]
     * and sets the sorted forms on the [task].
     */
    internal fun loadForms(
        taskScreen: TaskScreen,
        task: Task,
        serviceType: ServiceType,
        callback: LoadDataCallback<Task>
    ) {
        // Times only this method's part of the work. The duration is logged just before the
        // success callback.
        val t0 = DurationCalculator().start()
        templateDataSource.findTemplates(serviceType.id,
            object : LoadDataCallback<List<Template>> {
                override fun onSuccess(data: List<Template>?) {
                    if (data != null) {
                        // Templates go through a HashSet, so any that are equal under Template's
                        // equality are mapped only once. The set also means the order of the
                        // source list is not kept.
                        val templates = HashSet<Template>()
                        templates.addAll(data)
                        // Set by a failing mapForm call. It is checked after the loop, so it only
                        // catches failures that mapForm reports before it returns.
                        var templateLoadFailure: Exception? = null
                        val forms = ArrayList<Form>()
                        templates.forEach { currentTemplateInProcess ->
                            mapForm(
                                taskScreen, currentTemplateInProcess, serviceType,
                                object : LoadDataCallback<Form> {
                                    override fun onSuccess(data: Form?) {
                                        data?.let {
                                            val calendar = Calendar.getInstance()
                                            // Replaces the creation date that mapForm set with the
                                            // current time, taken when the form is collected.
                                            it.createdDate = calendar.time
                                            forms.add(it)
                                        }
                                    }

                                    override fun onFailure(e: Exception) {
                                        templateLoadFailure = e
                                    }
                                })
                        }
                        // If any template failed, no forms are attached and the task does not go
                        // on to be saved, even if other templates mapped correctly.
                        if (templateLoadFailure != null) {
                            callback.onFailure(Exception("One or more template failed to " +
                                    "load for service type ${serviceType.id}. " +
                                    "Task creation not performed.", templateLoadFailure))
                            return
                        }
                        // The HashSet made the collection order arbitrary, so the forms are sorted
                        // with FormComparator before being attached.
                        Collections.sort(forms, FormComparator())
                        task.forms = forms
                        Logger.d("PerformanceLogger", "$TAG.loadForms: ${t0.end().formattedTime}")
                        callback.onSuccess(task)
                    } else {
                        // A null template list is a failure. An empty list instead reaches the
                        // success branch and gives a task with no forms.
                        callback.onFailure(Exception("No template found for service type" +
                                " ${serviceType.id}. Task creation not performed."))
                    }
                }

                override fun onFailure(e: Exception) {
                    callback.onFailure(e)
                }

            })
    }

    /**
     * Loops through the [template] fields, and map them to [Form]
     * Select from the [taskScreen] settings to decide if template field is required and/or
     * disabled
     */
    internal fun mapForm(
        taskScreen: TaskScreen,
        template: Template,
        serviceType: ServiceType,
        callback: LoadDataCallback<Form>
    ) {
        // One timestamp is used for both the creation and modification dates, so a new form starts
        // with the two equal.
        val now = Date()
        val form = Form()
        form.title = template.title
        form.templateId = template.id
        form.createdDate = now
        form.lastModifiedDate = now

        templateDataSource.findServiceTypeTemplateInfoByServiceTypeId(
            serviceType.id,
            object : LoadDataCallback<List<ServiceTypeTemplateInfo>> {
                override fun onSuccess(data: List<ServiceTypeTemplateInfo>?) {
                    // The form's sequence comes from the service type template info whose template
                    // title matches this template's title. If nothing matches, or the list is
                    // null, the sequence is left unset.
                    val serviceTypeTemplateInfo =
                        data?.find { it.template?.title == template.title }
                    serviceTypeTemplateInfo?.let {
                        form.sequence = it.sequence
                    }
                }

                override fun onFailure(e: Exception) {
                    callback.onFailure(e)
                }

            })
        // Sized to the number of template fields. The template's fields list must not be null, or
        // this line throws before the try block.
        val formFields = ArrayList<FormField>(template.fields!!.size)
        try {
            // map builds the whole list before addAll, so one failing field adds none; the failure
            // is reported and the form is not passed on.
            formFields.addAll(
                template.fields!!.map { mapField(taskScreen, serviceType, it) }
            )
        } catch (e: Exception) {
            // Any exception thrown while mapping a field is logged and reported through the
            // callback, and then the method returns without calling onSuccess.
            Logger.e(TAG, "Error on adding template fields :", e)
            callback.onFailure(e)
            return
        }
        form.fields = formFields
        callback.onSuccess(form)
    }

    /**
     * Map a [templateField] to [FormField].
     */
    private fun mapField(
        taskScreen: TaskScreen, serviceType: ServiceType,
        templateField: TemplateField
    ): FormField {
        // Copies the template field's display and input properties one to one. Required and
        // disabled are the only values worked out from the screen and the service type.
        val field = FormField()
        field.type = templateField.type
        field.fieldId = templateField.fieldId
        field.templateFieldId = templateField.id
        field.label = templateField.label
        field.helpText = templateField.helpText
        field.isSpan2Columns = templateField.isSpan2Columns
        field.sequence = templateField.sequence
        field.indicator = templateField.indicator
        field.lockFieldType = templateField.lockFieldType
        field.maxLength = templateField.maxLength
        field.maxRenderSizeRatio = templateField.maxRenderSizeRatio
        // Options with a null value are dropped, and the rest become Option objects built from
        // their values. A null options list stays null.
        field.options = templateField.options?.filter {
            it.value != null
        }?.map { Option(it.value!!) }
        field.refData = templateField.refData
        field.weight = templateField.weight
        field.decimalPlaces = templateField.decimalPlaces
        field.rounding = templateField.rounding
        field.formula = templateField.formula
        field.value = templateField.value
        // Each list gets this screen's url once for every matching screen setting with a
        // qualifying group setting. For example, two settings for the same url that both mark the
        // field as required give two copies of the url.
        val requiredList = ArrayList<String>()
        val disabledList = ArrayList<String>()
        for (setting in templateField.screenSettings) {
            // Only settings for the screen being used count. The extra null check stops a null
            // setting url from matching a screen whose url is also null.
            if (taskScreen.url == setting.screenUrl && setting.screenUrl != null) {
                // Keeps the group settings for the service type's group. When the service type has
                // no group, only group settings with a null group id match.
                val applicableSettings = setting.groupSettings.filter {
                    it.serviceGroupId == serviceType.group?.id
                }
                // One disabled group setting is enough to disable the field on this screen.
                // Required is decided the same way below.
                if (applicableSettings.any { it.isDisabled }) {
                    disabledList.add(setting.screenUrl!!)
                }
                if (applicableSettings.any { it.isRequired }) {
                    requiredList.add(setting.screenUrl!!)
                }
            }
        }
        field.required = requiredList.toTypedArray()
        field.disabled = disabledList.toTypedArray()
        field.otp = templateField.otp
        field.metadata = templateField.metadata
        field.columnSpan = templateField.columnSpan
        return field
    }

    /**
     * Names the task screen and the service type that the new task is created from.
     */
    class Request(var taskScreen: String, var serviceTypeId: String)

    /**
     * Holds the task as returned by the database create call.
     */
    class Response(val task: Task)

    companion object {
        /**
         * Tag used for this class's log messages, and as a prefix in its performance logs.
         */
        val TAG: String = CreateTaskUseCase::class.java.simpleName
    }
}

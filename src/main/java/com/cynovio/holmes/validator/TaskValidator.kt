/*
 * Checks a batch of tasks before submission and sorts them into the lists of a
 * TaskValidationResult. validate walks each task and gathers its missing mandatory fields and its
 * fields with invalid values. A clean task is converted to a list item for immediate submission. A
 * failing task goes to handleTaskWithError, which uses the task's service type settings to pick
 * confirmation, immediate submission, refusal or the error list. validate also stores the task
 * type, which both message builders read later, so their wording follows the most recent validate
 * call.
 */
package com.cynovio.holmes.validator

import android.content.Context

import com.cynovio.holmes.R
import com.cynovio.holmes.commons.usecase.UseCaseCallback
import com.cynovio.holmes.commons.usecase.UseCaseResponse
import com.cynovio.holmes.commons.util.collection.CollectionUtil
import com.cynovio.holmes.data.source.ServiceTypeDataSource
import com.cynovio.holmes.domain.usecase.task.TaskToTaskListItemViewModelTransformer
import com.cynovio.holmes.model.FieldType
import com.cynovio.holmes.model.TaskValidationResult
import com.cynovio.holmes.model.repo.Task
import com.cynovio.holmes.presentation.tasklist.domain.TaskListItemViewModel
import com.cynovio.holmes.service.ServiceTypeService

import java.text.MessageFormat
import java.util.Arrays

class TaskValidator(
    private val context: Context,
    serviceTypeRepository: ServiceTypeDataSource
) {

    /**
     * Written by validate and read by both message builders; it stays 0 until validate runs.
     */
    private var taskType: Int = 0
    private val transformer = TaskToTaskListItemViewModelTransformer(serviceTypeRepository)
    private var serviceTypeService: ServiceTypeService? = null

    /**
     * Creates the service on the first call and returns that same instance afterwards.
     */
    fun getServiceTypeService(): ServiceTypeService {
        if(serviceTypeService == null)
            serviceTypeService = ServiceTypeService()
     return   this.serviceTypeService as ServiceTypeService
    }

    fun validate(
        taskType: Int, taskScreen: String,
        tasks: List<Task>
    ): TaskValidationResult {
        this.taskType = taskType
        val result = TaskValidationResult()

        for (task in tasks) {
            val missingMandatoryFormFields =
                getMissingMandatoryFormFields(task, taskScreen)

            val formFieldWithInvalidValues =
                getInvalidFormFields(task, taskScreen)

            if (missingMandatoryFormFields.isNotEmpty() || formFieldWithInvalidValues.isNotEmpty()) {

                // Field lists are copied only while result.hasTasksWithErrors() is false, so a
                // later failing task does not overwrite labels already stored; the message
                // builders show these labels.
                if (!result.hasTasksWithErrors()) {
                    result.missingFormFields = missingMandatoryFormFields.toMutableList()
                    result.formFieldsWithErrors = formFieldWithInvalidValues.toMutableList()
                }

                handleTaskWithError(result, task, formFieldWithInvalidValues.isNotEmpty())
            } else {
                // A task with no missing or invalid fields goes straight to immediate submission.
                // Only the first converted item is used, and onFailure leaves the task out of
                // every list.
                transformer.convertTasksToTaskListItems(Arrays.asList(task), object : UseCaseCallback<UseCaseResponse<List<TaskListItemViewModel>>> {
                    override fun onSuccess(response: UseCaseResponse<List<TaskListItemViewModel>>?) {
                        val task_item: TaskListItemViewModel? = CollectionUtil.getFirst(response!!.responseValue)
                        if (task_item != null) {
                            result.addToTasksToBeSubmittedImmediately(task_item)
                        }
                    }

                    override fun onFailure(error: Exception) {

                    }
                })
            }
        }

        return result
    }

    /**
     * Routes a failing task by its service type. If the mandatory check is off, missing-field
     * submission is allowed and there are no invalid values, the task needs confirmation. If the
     * mandatory check is on and there are no invalid values, it is submitted immediately.
     * Otherwise a task with invalid values is refused as a raw Task, and the rest, such as one
     * whose service type is not found, join the error list.
     */
    private fun handleTaskWithError(
        taskValidationResult: TaskValidationResult, task: Task, hasFormFieldError: Boolean
    ) {
        // Throws if the task has no serviceTypeId.
        val serviceType = getServiceTypeService().getServiceTypeById(task.serviceTypeId!!)

        // This tests this task's own invalid fields.
        if (serviceType != null && !serviceType.submissionMandatoryCheckEnabled && serviceType.isAllowSubmissionWithMissingFieldsEnabled && !hasFormFieldError) {

            transformer.convertTasksToTaskListItems(Arrays.asList(task), object : UseCaseCallback<UseCaseResponse<List<TaskListItemViewModel>>> {
                override fun onSuccess(response: UseCaseResponse<List<TaskListItemViewModel>>?) {
                    val task_item: TaskListItemViewModel? = CollectionUtil.getFirst(response!!.responseValue)
                    taskValidationResult.addToTasksToBeSubmittedWithMissingFieldsConfirmation(task_item!!)
                }

                override fun onFailure(error: Exception) {

                }
            })

        }else if (serviceType != null && serviceType.submissionMandatoryCheckEnabled && !hasFormFieldError) {

            transformer.convertTasksToTaskListItems(Arrays.asList(task), object : UseCaseCallback<UseCaseResponse<List<TaskListItemViewModel>>> {
                override fun onSuccess(response: UseCaseResponse<List<TaskListItemViewModel>>?) {
                    val task_item: TaskListItemViewModel? = CollectionUtil.getFirst(response!!.responseValue)
                    taskValidationResult.addToTasksToBeSubmittedImmediately(task_item!!)
                }

                override fun onFailure(error: Exception) {

                }
            })

        } else {
            transformer.convertTasksToTaskListItems(Arrays.asList(task), object : UseCaseCallback<UseCaseResponse<List<TaskListItemViewModel>>> {
                override fun onSuccess(response: UseCaseResponse<List<TaskListItemViewModel>>?) {
                    // The refused list takes the Task itself, so refusing a task does not need a
                    // converted item.
                    val task_item: TaskListItemViewModel? = CollectionUtil.getFirst(response?.responseValue)
                    if (hasFormFieldError) {
                        taskValidationResult.addToTasksNotAllowedToBeSubmitted(task)
                    } else if (task_item != null) {
                        taskValidationResult.addToTasksWithError(task_item)
                    }
                }

                override fun onFailure(error: Exception) {
                }
            })

        }
    }

    fun getInvalidFormFields(
        task: Task,
        taskScreenTitle: String
    ): List<String> {
        return task.fieldsWithInvalidValue(taskScreenTitle)
    }

    /**
     * A field is reported when it is editable, meaning its type is editable and it is not disabled
     * for this screen. It must also be either empty but required or already flagged with an error,
     * so labels of filled but wrong fields appear too.
     */
    fun getMissingMandatoryFormFields(
        task: Task,
        taskScreenUrl: String
    ): List<String> {

        if (task.forms == null) {
            return emptyList()
        }

        val missingMandatoryFormFields: MutableList<String> = mutableListOf()

        // Walks a copy of the forms list; a form whose fields list is null makes the !! throw.
        for (form in ArrayList(task.forms!!)) {
            for (field in form.fields!!) {
                val isEditable = FieldType.isEditable(field.type) && !field.isDisabled(taskScreenUrl)
                val isEmptyAndRequired = field.isEmptyAndRequired(taskScreenUrl)

                if (isEditable && (isEmptyAndRequired || field.hasError())) {
                    missingMandatoryFormFields.add(field.label)
                }
            }
        }
        return missingMandatoryFormFields
    }

    /**
     * Exactly one failing task with missing fields gives the unnamed single message with labels
     * unquoted, e.g. Name, Date. Otherwise the wording depends on taskType and on how many failing
     * task names there are, and those names are quoted, e.g. taskType 2 with two names picks the
     * plural application string.
     */
    fun buildErrorNotificationMessage(taskValidationResult: TaskValidationResult): String {
        val missingFields = taskValidationResult.missingFormFields

        return if (taskValidationResult.taskWithError.size == 1 && missingFields.isNotEmpty()) {
            MessageFormat.format(
                context.resources.getString(R.string.application_missing_reqd_fields_no_name),
                convertStringArrayToStringNoQuotes(taskValidationResult.missingFormFields)
            )
        } else {
            val tasksWithError = taskValidationResult.tasksWithErrorString
            // Task type 2 uses the application wording, any other type the task wording
            val messageStringResId = when {
                taskType == 2 -> if (tasksWithError.size == 1) R.string.application_missing_reqd_fields else R.string.applications_missing_reqd_fields
                else -> if (tasksWithError.size == 1) R.string.task_missing_reqd_fields else R.string.tasks_missing_reqd_fields
            }
            MessageFormat.format(
                context.resources.getString(messageStringResId),
                convertStringArrayToString(tasksWithError)
            )
        }
    }

    fun buildMissingFieldsConfirmationMessage(taskValidationResult: TaskValidationResult): String {
        val tasksWithErrors = taskValidationResult.taskWithError

        return if (tasksWithErrors.size == 1) {
            // Task type 1 gets the task wording here and every other type the application wording,
            // unlike the error message, where type 2 selects the application wording.
            val messageStringResId = when (taskType) {
                1 -> R.string.task_missing_form_fields_single_action
                else -> R.string.application_missing_form_fields_single_action
            }
            MessageFormat.format(
                context.resources.getString(messageStringResId),
                convertStringArrayToStringNoQuotes(taskValidationResult.missingFormFields)
            )
        } else {
            // With several tasks the confirmation lists the quoted numbers of tasks awaiting
            // confirmation.
            MessageFormat.format(
                context.resources.getString(R.string.application_confirm_submission),
                convertStringArrayToString(taskValidationResult.tasksForMissingFieldsConfirmationTaskNumbers)
            )
        }
    }

    /**
     * Wraps each entry in double quotes and joins with a comma and space: A and B give "A", "B".
     */
    private fun convertStringArrayToString(fields: List<String>): String {
        val result = StringBuilder()
        for ((index, s) in fields.withIndex()) {
            result.append("\"")
            result.append(s)
            result.append("\"")
            if (index < fields.size - 1) {
                result.append(", ")
            }
        }
        return result.toString()
    }

    /**
     * Same join without quotes: Name and Date give Name, Date.
     */
    private fun convertStringArrayToStringNoQuotes(fields: List<String>): String {
        val result = StringBuilder()
        for ((index, s) in fields.withIndex()) {
            result.append(s)
            if (index < fields.size - 1) {
                result.append(", ")
            }
        }
        return result.toString()
    }
}
